/*
 * Runs a local HttpServer that serves one PNG at /logo.png and a 404 for every other path, starts
 * the SDK, and drives its ImageLoader's downloader directly. A load counts as finished when the
 * log monitor receives the loader's debug line carrying the URI. Every requested path is recorded,
 * so the tests can count trips to the server. Logging runs in internal mode with logcat
 * suppressed, so every line reaches the list.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Experiment images: downloaded from 127.0.0.1, kept on disk, served from there; offline mode stops downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    /**
     * Written from the server's and the SDK's threads while the test thread reads them, hence
     * copy-on-write lists.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object[]> logged = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;
    private ApptimizeClient client;
    private ImageLoader images;

    @Before
    public void setUp() throws Exception {
        StartTest.resetStart();
        ConnectivityMonitor.lastCheckTime = null;
        ApptimizeLog.enabled = true;
        ApptimizeLog.setLogMonitor((level, tag, message, t) -> logged.add(new Object[] {level, tag, message, t}), true);
        // A 6 by 4 bitmap, encoded once as PNG; width 6 and height 4 identify the decoded image
        // later.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; url() and cacheFile() read the chosen port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
            // A length of -1 tells HttpServer to send no body, which is what the 404 needs.
            exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? png.size() : -1);
            if (found) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "k", null, null);
        client = Apptimize.clientHolder.getClient();
        images = client.images;
    }

    @After
    public void tearDown() {
        server.stop(0);
        ApptimizeLog.enabled = false;
        ApptimizeLog.setLogMonitor(null, false);
        StartTest.resetStart();
    }

    private URI url(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Loads the image with the loader's own downloader and waits until the loader heard how it went (its debug
     * line for that has a hidden message: it logs the URI alone) and, for a new image, kept it and listed it on disk. */
    private Drawable load(URI uri, boolean newImage) throws Exception {
        // Records the current drawable and completion count first, so the loop can tell a new
        // result from an old one.
        Drawable before = images.drawables.get(uri);
        int done = completions(uri);
        images.downloader.load(uri);
        // Polls up to 200 times at 50 ms, about 10 seconds. A new image also needs its drawable
        // entry replaced and the URI listed in the cache; otherwise one more completion is enough.
        for (int i = 0; i < 200; i++) {
            boolean kept = images.drawables.get(uri) != before && images.cache.contains(uri);
            if (completions(uri) > done && (kept || !newImage)) {
                break;
            }
            Thread.sleep(50);
        }
        // Exactly one new completion, so this load reported once.
        assertEquals(done + 1, completions(uri));
        return images.drawables.get(uri);
    }

    private File cacheFile(String name) {
        return new File(app.getFilesDir(), "http:__127.0.0.1:" + server.getAddress().getPort() + name);
    }

    private int completions(URI uri) {
        int count = 0;
        for (Object[] entry : logged) {
            // Counts DEBUG lines under ImageLoader.TAG whose message is exactly the URI string.
            count += entry[0] == ApptimizeOptions.LogLevel.DEBUG && entry[1].equals(ImageLoader.TAG)
                    && entry[2].equals(uri.toString()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void anImageIsDownloadedKeptOnDiskAndServedFromThereTheSecondTime() throws Exception {
        URI uri = url("/logo.png");
        // The loader's own request takes only its hidden (empty) schemes: it drops the URI and reports success.
        boolean[] succeeded = {false};
        images.requestImages(List.of(uri), new Refresher() {
            public void onSuccess() { succeeded[0] = true; }
            public void onFailure() { fail(); }
        });
        assertTrue(succeeded[0]);
        assertTrue(requests.isEmpty());

        Drawable first = load(uri, true);
        assertEquals(6, ((BitmapDrawable) first).getBitmap().getWidth());
        assertEquals(List.of("/logo.png"), requests);
        // The cache directory's name is hidden: the files dir itself, with the URI's '/' made '_'.
        assertTrue(cacheFile("_logo.png").isFile());

        Drawable second = load(uri, true);
        assertNotSame(first, second);
        assertEquals(4, ((BitmapDrawable) second).getBitmap().getHeight());
        // The second load gives a new drawable object, yet the server saw no new request, so it
        // came from disk.
        assertEquals(1, requests.size());

        // The view tree names a loaded image by its URI; another drawable's name would take the hidden scheme.
        DrawableMapper mapper = images.createMapper();
        // The mapper works both ways: drawable to URI and URI back to the same drawable.
        assertEquals(uri, mapper.toUri(second));
        assertSame(second, mapper.getDrawable(uri));
        try {
            mapper.toUri(new ColorDrawable());
            fail();
        } catch (URISyntaxException hiddenScheme) {
        }
    }

    @Test
    public void aMissingImageOrAnUnknownProtocolGivesNoImageAndNothingOnDisk() throws Exception {
        URI missing = url("/missing.png");
        URI unknown = URI.create("img://127.0.0.1/logo.png");
        assertNull(load(missing, false));
        assertNull(load(unknown, false));
        List<Class<?>> failures = new ArrayList<>();
        for (Object[] entry : logged) {
            if (entry[1].equals("ImageDownloader") && entry[3] != null) {
                failures.add(entry[3].getClass());
            }
        }
        // The only downloader lines with a throwable are FileNotFoundException for the 404 and
        // MalformedURLException for the img scheme.
        assertEquals(List.of(FileNotFoundException.class, MalformedURLException.class), failures);
        // Only the 404 path reached the server; the unknown scheme never made a request.
        assertEquals(List.of("/missing.png"), requests);
        assertFalse(cacheFile("_missing.png").exists());
    }

    @Test
    public void offlineModeStopsDownloadsEvenOfImagesOnDisk() throws Exception {
        URI uri = url("/logo.png");
        Drawable cached = load(uri, true);
        // The switch takes effect, then stops at its cross-process binding, whose method name is hidden.
        try {
            client.connectivityMonitor.updateEnabled(true);
            fail();
        } catch (NullPointerException bindingHidden) {
        }
        URI other = url("/other.png");
        // Offline, the image already loaded keeps its earlier drawable, the other gets none, and
        // the server sees no new request.
        assertSame(cached, load(uri, false));
        assertNull(load(other, false));
        assertEquals(List.of("/logo.png"), requests);
        // Each stopped in the downloader's offline branch, whose debug line (hidden message) is the URI alone.
        List<String> offline = new ArrayList<>();
        for (Object[] entry : logged) {
            if (entry[0] == ApptimizeOptions.LogLevel.DEBUG && entry[1].equals("ImageDownloader")) {
                offline.add((String) entry[2]);
            }
        }
        assertEquals(List.of(uri.toString(), other.toString()), offline);
        // Read straight from the disk, as a check of the metadata does, it is still there.
        assertEquals(6, images.downloader.loadFromDisk(uri).getWidth());
    }
}
