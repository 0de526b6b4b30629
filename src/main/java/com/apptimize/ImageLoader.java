/*
 * Resolves the image URIs that experiment changes refer to, loads them into drawables, and reports
 * each load request's outcome to a Refresher. Events pass through collectUris, where converter
 * sets for each scheme feed one shared UriCollector. enqueueUris then sends each URI that is
 * neither loaded nor pending either to the downloader or, while the ActivityScreenshotter records,
 * to the recorder with a 500 ms timeout. Loads finish in completeLoad, which stores the drawable
 * or records a failure and then runs flushCallbacks. Callbacks are keyed by a batch number from
 * requestCounter and wait until pendingUris is empty; they succeed when their number exceeds the
 * last failed one, as traced here with flowFlag false.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements Validator, BindTarget {
    private static final String[] STRINGS;
    private static final Set<String> SUPPORTED_SCHEMES;
    public static boolean flowFlag;
    /**
     * Loaded images by URI. A URI present here is skipped by enqueueUris and counts as loaded in
     * isLoaded.
     */
    final Map<URI, Drawable> drawables;
    /**
     * Reverse lookup from drawable to URI. Weak keys let an entry go once its drawable is no
     * longer referenced elsewhere, and the wrapper synchronizes single calls.
     */
    final Map<Drawable, URI> drawableUris;
    ActivityScreenshotter recorder;
    final MethodBinding loader;
    final ConfigHolder config;
    private final Map<String, ConverterSet> converters;
    /**
     * URIs handed to the downloader or recorder and not yet completed; callbacks are held back
     * while this is non-empty.
     */
    private final Set<URI> pendingUris;
    private final Context context;
    /**
     * Timeout futures for URIs requested from the recorder, cancelled in storeBitmap when the
     * image arrives first.
     */
    private final Map<URI, ScheduledFuture<?>> timeouts;
    final MethodBinding experimentState;
    private final UriCollector uriCollector;
    /**
     * Source of batch numbers; each enqueueUris call takes the next one, starting at 1.
     */
    private final AtomicInteger requestCounter;
    /**
     * Highest batch number known to include a failure; it starts at -1, so every batch succeeds
     * until a load fails.
     */
    private final AtomicInteger failedRequest;
    final ImageDownloader downloader;
    private final Map<Integer, Refresher> callbacks;
    final ImageCache cache;
    static final String TAG;

    public static boolean isSupportedScheme(String scheme) {
        return SUPPORTED_SCHEMES.contains(scheme);
    }

    /**
     * Drops the cached copy of one URI; a malformed string is logged and nothing is removed.
     */
    private void clearCachedUri(String argUri) {
        URI uri;
        try {
            uri = new URI(argUri);
        } catch (URISyntaxException e) {
            uri = null;
            ApptimizeLog.warning(TAG, STRINGS[24], e);
        }
        if (uri != null) {
            this.cache.remove(uri);
        }
    }

    /**
     * Resets the config bindings, then reloads one URI as a new batch answered by a
     * ReloadCallback. A malformed string is logged and nothing is loaded; a URI already loaded or
     * pending only registers the callback.
     */
    private void reloadUri(String argUri) {
        this.config.getBindings().reset();
        URI uri = null;
        try {
            uri = new URI(argUri);
        } catch (URISyntaxException e) {
            ApptimizeLog.warning(TAG, STRINGS[23], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList();
            uris.add(uri);
            enqueueUris(uris, new ReloadCallback(this));
        }
    }

    @Override
    public long getValue() {
        return 0;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    public ImageLoader(Context context, ExecutorService executorService, ConnectivityMonitor connectivityMonitor, ConfigHolder config) {
        boolean flag = flowFlag;
        this.drawables = new ConcurrentHashMap();
        this.drawableUris = Collections.synchronizedMap(new WeakHashMap());
        this.pendingUris = Collections.newSetFromMap(new ConcurrentHashMap());
        this.timeouts = new ConcurrentHashMap();
        this.requestCounter = new AtomicInteger(0);
        this.failedRequest = new AtomicInteger(-1);
        this.callbacks = new ConcurrentHashMap();
        this.cache = new ImageCache(this, null);
        // Only the application context is kept, so the loader holds no activity.
        this.context = context.getApplicationContext();
        this.config = config;
        this.downloader = new ImageDownloader(new DownloadListener(this, null), context, executorService, connectivityMonitor, this.cache);
        this.uriCollector = new UriCollector(this, null);
        this.converters = new HashMap();
        for (String scheme : SUPPORTED_SCHEMES) {
            // Each scheme gets its own converter set, all feeding the same UriCollector that
            // collectUris reads.
            this.converters.put(scheme, ConverterSet.create(this.uriCollector));
            if (flag) {
                break;
            }
        }
        MethodBinding experimentState = null;
        MethodBinding loader = null;
        try {
            experimentState = new MethodBinder(this).addMethod(STRINGS[9], ImageLoader.class.getDeclaredMethod("", new Class[]{String.class})).bind(config.getBindings());
            loader = new MethodBinder(this).addMethod(STRINGS[10], ImageLoader.class.getDeclaredMethod("", new Class[]{String.class})).bind(config.getBindings());
        } catch (NoSuchMethodException exception) {
            ApptimizeLog.error(TAG, STRINGS[11], exception);
        }
        // If a lookup throws, the bindings not yet built stay null: both when the first fails,
        // only loader when the second fails.
        this.experimentState = experimentState;
        this.loader = loader;
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public void setListener(ActivityScreenshotter listener) {
        this.recorder = listener;
    }

    /**
     * Deserializes obj only when it is an instance of the converter's declared type; any other
     * value, null included, becomes a JSONException so the caller can try a fallback.
     */
    private static <S, T> void applyConverter(Converter<S, T> converter, Object obj) throws JSONException {
        ApptimizeLog.verbose(TAG, STRINGS[8] + converter + STRINGS[6] + obj);
        if (converter.getType().isInstance(obj)) {
            converter.deserialize(converter.getType().cast(obj));
            if (!flowFlag) {
                return;
            }
        }
        throw new JSONException(STRINGS[7] + obj);
    }

    /**
     * Clears the shared collector, runs each image request whose type has a converter set, and
     * returns what the converters gathered; requests of other types add nothing.
     */
    private List<URI> collectUris(List<Event> events) {
        boolean flag = flowFlag;
        List conditions = Event.getConditions(events);
        this.uriCollector.clear();
        try {
            Iterator iterator = conditions.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                ChangeItem handler = (ChangeItem) iterator.next();
                if (handler instanceof ImageRequestEvent) {
                    ImageRequestEvent request = (ImageRequestEvent) handler;
                    if (this.converters.containsKey(request.getType())) {
                        ConverterSet converterSet = this.converters.get(request.getType());
                        try {
                            applyConverter(converterSet, request.getValue());
                        } catch (JSONException e) {
                            // fall back to the converter registered under the request's name
                            Converter converter = converterSet.find(request.getName());
                            // A failed fallback is logged with its own exception, and with no
                            // fallback the original one is logged; either way only this request is
                            // skipped.
                            if (converter != null) {
                                try {
                                    applyConverter(converter, request.getValue());
                                } catch (JSONException fallbackFailed) {
                                    ApptimizeLog.warning(TAG, STRINGS[14], fallbackFailed);
                                    continue;
                                }
                                if (!flag) {
                                    continue;
                                }
                            }
                            ApptimizeLog.warning(TAG, STRINGS[14], e);
                            continue;
                        }
                    }
                }
            } while (!flag);
        } catch (PropertyException e) {
            // A PropertyException stops the remaining requests, but URIs gathered before it are
            // still returned.
            ApptimizeLog.warning(TAG, STRINGS[12], e);
        }
        ApptimizeLog.verbose(TAG, STRINGS[13] + this.uriCollector.getUris());
        return this.uriCollector.getUris();
    }

    public void loadAndNotify(List<Event> events, Refresher callback) {
        requestImages(collectUris(events), callback);
    }

    /**
     * An empty list gets onSuccess at once and uses no batch number.
     */
    public void requestImages(List<URI> uris, Refresher callback) {
        if (uris.isEmpty()) {
            callback.onSuccess();
            if (!flowFlag) {
                return;
            }
        }
        enqueueUris(uris, callback);
    }

    /**
     * The batch number is taken before dispatch, so a failure recorded during dispatch, such as
     * startTimedDownload completing at once, already covers this batch.
     */
    private void enqueueUris(List<URI> uris, Refresher callback) {
        boolean flag = flowFlag;
        int newMaxReq = this.requestCounter.incrementAndGet();
        for (URI uri : uris) {
            // Loaded URIs are skipped before pendingUris.add runs, and add returns false for a URI
            // already pending, so each URI is dispatched at most once while it is outstanding.
            if (this.drawables.containsKey(uri) || !this.pendingUris.add(uri) && !flag) {
                continue;
            }
            ApptimizeLog.warning(TAG, STRINGS[5] + uri);
            String scheme = uri.getScheme();
            handled:
            {
                if (STRINGS[4].equals(scheme)) {
                    startTimedDownload(uri, newMaxReq);
                    if (!flag) {
                        break handled;
                    }
                }
                if (STRINGS[3].equals(scheme) || STRINGS[2].equals(scheme)) {
                    this.downloader.load(uri);
                    if (!flag) {
                        break handled;
                    }
                }
                // Schemes with no loader leave pending at once without marking the batch failed;
                // all but one of them are logged.
                this.pendingUris.remove(uri);
                if (!STRINGS[1].equals(scheme)) {
                    ApptimizeLog.info(TAG, STRINGS[0] + uri);
                }
            }
            if (flag) {
                break;
            }
        }
        // The callback is registered after dispatch; if nothing is left pending, flushCallbacks
        // answers it right away.
        this.callbacks.put(Integer.valueOf(newMaxReq), callback);
        flushCallbacks();
    }

    /**
     * Asks the recorder only while it is recording. With no recorder, or when it is not recording,
     * the URI completes at once with no bitmap, which fails the current batches unless a drawable
     * already exists.
     */
    private void startTimedDownload(URI uri, int argMaxReq) {
        boolean recording;
        ActivityScreenshotter recorder = this.recorder;
        if (recorder != null) {
            recording = recorder.isRecording();
        } else {
            recording = false;
        }
        if (recording) {
            // The timeout is stored before the request, so an answer arriving quickly finds it and
            // cancels it in storeBitmap.
            this.timeouts.put(uri, ExecutorHolder.scheduler.schedule(new ImageTimeoutTask(this, uri), 500, TimeUnit.MILLISECONDS));
            this.recorder.request(uri);
        }
        if (recording) {
            if (!flowFlag) {
                return;
            }
        }
        completeLoad(uri, null);
    }

    /**
     * Waits until no URI is pending, then answers and removes each registered callback. Example:
     * failedRequest is 2 and batches 2 and 3 wait, so batch 3 gets onSuccess and batch 2 gets
     * onFailure. Checking remove's result keeps a callback already taken by a concurrent flush
     * from being answered twice.
     */
    private void flushCallbacks() {
        boolean flag = flowFlag;
        if (this.pendingUris.isEmpty()) {
            List<Integer> requestIds = new ArrayList(this.callbacks.keySet());
            Integer maxReq = Integer.valueOf(this.failedRequest.get());
            for (Integer requestId : requestIds) {
                Refresher callback = this.callbacks.remove(requestId);
                if (callback != null) {
                    if (requestId.intValue() > maxReq.intValue()) {
                        callback.onSuccess();
                        if (flag) {
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                }
                if (flag) {
                    break;
                }
            }
            this.cache.flushPending();
        }
    }

    /**
     * Pending state and any timeout are cleared first, so a timeout firing after a successful load
     * finds the drawable and records no failure. A null bitmap with no stored drawable fails every
     * batch numbered up to the current counter, not just the one that asked.
     */
    private void storeBitmap(URI uri, Bitmap bitmap) {
        this.cache.remove(uri);
        this.pendingUris.remove(uri);
        ScheduledFuture<?> scheduledFuture = this.timeouts.remove(uri);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
            this.drawables.put(uri, drawable);
            this.drawableUris.put(drawable, uri);
            if (!flowFlag) {
                return;
            }
        }
        if (this.drawables.get(uri) == null) {
            markFailed(this.requestCounter.get());
        }
    }

    /**
     * Shared finish for timeouts, immediate failures and encoded images; callbacks are re-checked
     * after each store.
     */
    void completeLoad(URI uri, Bitmap bitmap) {
        ApptimizeLog.debug(TAG, STRINGS[bitmap != null ? '\u001a' : '\u0019'] + uri);
        storeBitmap(uri, bitmap);
        flushCallbacks();
    }

    /**
     * Raises failedRequest to maxReq with a compare-and-set loop and never lowers it, so
     * concurrent failures keep the highest number. Example: with 3 stored, markFailed(2) returns
     * at once and markFailed(5) stores 5.
     */
    private void markFailed(int maxReq) {
        int cur;
        do {
            cur = this.failedRequest.get();
            if (cur >= maxReq) {
                return;
            }
        } while (!this.failedRequest.compareAndSet(cur, maxReq));
    }

    /**
     * Caches the raw bytes and completes the URI named in the message. Bytes that BitmapFactory
     * cannot decode give a null bitmap and a failure; a missing field, a bad prefix or a malformed
     * URI is only logged, leaving the URI pending until its timeout, if one was scheduled.
     */
    public void handleEncodedImage(JSONObject jsonObject) {
        try {
            byte[] imageBytes = decodeDataUri(jsonObject.getString(STRINGS[20]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            URI uri = new URI(jsonObject.getString(STRINGS[19]));
            this.cache.put(uri, imageBytes);
            completeLoad(uri, bitmap);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[18], e);
        } catch (IOException e) {
            ApptimizeLog.error(TAG, STRINGS[22], e);
        } catch (URISyntaxException e) {
            ApptimizeLog.error(TAG, STRINGS[21], e);
        }
    }

    /**
     * A string without the expected prefix raises an IOException, which handleEncodedImage logs.
     */
    private byte[] decodeDataUri(String dataUri) throws IOException {
        if (dataUri.startsWith(STRINGS[16])) {
            return Base64Codec.decode(dataUri.substring(STRINGS[17].length()));
        }
        throw new IOException(STRINGS[15] + dataUri);
    }

    /**
     * For exposure checks, images found on disk are stored synchronously first, so requestImages
     * skips them and downloads only the rest.
     */
    @Override
    public void validate(ValidationType type, BaseModel viewModel, EvaluationScope options, Refresher callback) {
        boolean flag = flowFlag;
        List<URI> uris = collectUris(viewModel.getEvents());
        if (type == ValidationType.EXPOSURE) {
            for (URI uri : uris) {
                if (this.drawables.containsKey(uri) && !flag) {
                    continue;
                }
                Bitmap bitmap = this.downloader.loadFromDisk(uri);
                if (bitmap != null) {
                    storeBitmap(uri, bitmap);
                }
                if (flag) {
                    break;
                }
            }
        }
        requestImages(uris, callback);
    }

    public DrawableMapper createMapper() {
        return new DrawableUriRegistry(this);
    }

    /**
     * True only when every collected URI has a drawable; events that yield no URIs count as
     * loaded.
     */
    public boolean isLoaded(List<Event> events) {
        boolean flag = flowFlag;
        for (URI uri : collectUris(events)) {
            if (!this.drawables.containsKey(uri)) {
                return false;
            }
            if (flag) {
                return true;
            }
        }
        return true;
    }

    static {
        String[] strings = new String[27];
        for (int n = 0; n < strings.length; n++) {
            char[] chars = "".toCharArray();
            int length = chars.length;
            int index = 0;
            // each entry is xor-decoded with a key that repeats every five characters
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = ImageLoader.class.getSimpleName();
        // The scheme set is wrapped read-only, so isSupportedScheme and the constructor's loop
        // over schemes see a fixed set.
        SUPPORTED_SCHEMES = Collections.unmodifiableSet(new SchemeSet());
    }
}
