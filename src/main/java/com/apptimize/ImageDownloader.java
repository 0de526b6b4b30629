/*
 * Loads bitmaps for URIs on the given executor and reports each result, null on failure, to the
 * callback. For network URIs a load first tries the on-disk copy, then the network, where the
 * response bytes are saved under the cache directory before they are decoded. The ImageCache is
 * told afterwards, so later loads read from disk. Disk access runs under StrictMode's
 * permit-disk-writes policy, and the old policy is always restored.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageDownloader {
    private ImageCallback listener;
    private static final String TAG = ImageDownloader.class.getSimpleName();
    private final ImageCache cache;
    Context context;
    private ExecutorService executor;
    private final ConnectivityMonitor networkState;
    /**
     * Indexes 0 and 3 to 7 are log texts, 1 and 2 are the schemes isNetworkUri accepts, and 8 is
     * the cache directory's name.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    // Strings are XOR-encoded with a repeating five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // Position n uses the key for n % 5, so position 6 shares its key with position 1.
            switch (n % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public ImageDownloader(ImageCallback listener, Context context, ExecutorService executor, ConnectivityMonitor networkState, ImageCache cache) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
        this.networkState = networkState;
        this.cache = cache;
        // The cache directory is requested before any load is submitted; on an executor that runs
        // tasks in submission order, it exists before the first fetch.
        executor.submit(new CacheDirCreator(this));
    }

    public void load(final URI uri) {
        this.executor.submit(new LoadTask(this, uri));
    }

    final void fetch(URI uri) {
        Bitmap result;
        // Network URIs try the disk copy first and download only when that yields null; any other
        // URI skips the disk and goes straight to downloadBitmap.
        if (!isNetworkUri(uri) || (result = loadFromDisk(uri)) == null) {
            result = downloadBitmap(uri);
        }
        // Called whatever the outcome; markCached ignores URIs with no file on disk, and the
        // listener receives null when every route failed.
        this.cache.markCached(uri);
        this.listener.onLoaded(uri, result);
    }

    private Bitmap downloadBitmap(URI imageUri) {
        // When offline nothing is tried, not even a copy the disk index knows of, and the caller
        // gets null.
        if (this.networkState.isOffline()) {
            ApptimizeLog.debug(TAG, STRINGS[4] + imageUri);
            return null;
        }
        // A URI already in the cache index is read from disk, and its file's modified time is
        // refreshed, instead of being fetched again.
        if (this.cache.contains(imageUri)) {
            this.cache.touch(imageUri);
            return loadFromDisk(imageUri);
        }
        try {
            AppEnvironment.setTrafficStatsTag();
            URLConnection connection = imageUri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            byte[] bytes = CodecUtils.readAll(stream);
            // Bytes are saved before decoding, so even bytes that BitmapFactory cannot decode,
            // where it returns null, are kept on disk.
            saveToDisk(imageUri, bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (MalformedURLException eMal) {
            ApptimizeLog.infoForced(TAG, STRINGS[3], eMal);
            return null;
        } catch (SocketTimeoutException eTimeout) {
            ApptimizeLog.warning(TAG, STRINGS[5] + imageUri);
            return null;
        } catch (IOException eIo) {
            ApptimizeLog.warningForced(TAG, STRINGS[6], eIo);
            return null;
        }
    }

    public Bitmap loadFromDisk(URI uri) {
        File file = new File(getCacheDirectory(this.context), toFileName(uri));
        // The previous policy is captured before the existence check and restored in the finally
        // block on every exit, including the early null return.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists()) {
                return null;
            }
            InputStream in = null;
            try {
                try {
                    in = new BufferedInputStream(new FileInputStream(file));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (Exception ex) {
                    ApptimizeLog.infoForced(TAG, STRINGS[0] + uri, ex);
                    // A decode failure is logged and the stream closed; if that close also throws,
                    // the outer catch still returns null.
                    if (in != null) {
                        in.close();
                    }
                    return null;
                }
            } catch (Exception closeFailed) {
                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public void saveToDisk(URI uri, byte[] bytes) {
        File file = new File(getCacheDirectory(this.context), toFileName(uri));
        try {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            // FileOutputStream truncates an existing file, so a second save of the same URI
            // replaces the earlier bytes; any failure is only logged, never thrown.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                FileChannel channel = fos.getChannel();
                channel.write(ByteBuffer.wrap(bytes));
                channel.close();
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception ex) {
            ApptimizeLog.infoForced(TAG, STRINGS[7] + uri, ex);
        }
    }

    public boolean isNetworkUri(URI uri) {
        String scheme = uri.getScheme();
        // True only when the scheme equals one of the two stored scheme strings, compared
        // case-sensitively.
        return scheme.equals(STRINGS[2]) || scheme.equals(STRINGS[1]);
    }

    public static File getCacheDirectory(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), STRINGS[8]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates one level only and its result is ignored, so an existing directory is
            // not an error.
            getCacheDirectory(this.context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final String toFileName(URI uri) {
        // Each '/' becomes '_', so a URI whose text is a/b/c.png maps to a_b_c.png; every other
        // character is kept.
        return uri.toString().replace('/', '_');
    }

    public void prefetchAll(Set<URI> imageUris) {
        this.executor.submit(new PrefetchTask(this, imageUris));
    }
}
