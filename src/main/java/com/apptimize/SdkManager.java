/*
 * Turns app and SDK tracking calls into event records. populate stamps each builder with two
 * clocks and the shared metadata, then the builder goes to the SessionEventUploader made by open,
 * along with an upload timing. open must run before track, onActivityEvent, onBackground or
 * countPendingEvents, since sink and storeProvider stay null until then. Diagnostic events from
 * other components arrive through dispatch and take the same track path.
 */
package com.apptimize;

import android.content.Context;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's analytics: what the app and the SDK track is recorded by the session event uploader
 * into the event log, whose records the upload queue stores and sends to the results server.
 */
class SdkManager implements EventDispatcher {
    static final String LOG_TAG = SdkManager.class.getSimpleName();
    // Makes each record task wait first for a task on a handler thread of the recorder's own.
    static boolean useHandlerThread;

    final ConfigHolder environment;
    final Dispatcher taskRunner;
    final Uploader uploadQueue = new Uploader(this);
    // What records made while a preview runs carry; nothing in this build sets it.
    Object metadata;
    EventDatabaseProvider storeProvider;
    SessionEventUploader sink;
    // Hears of each event recorded: the dashboard link, once the start has made it.
    volatile EventCallback eventCallback;

    SdkManager(ConfigHolder environment) {
        this.environment = environment;
        this.taskRunner = environment.threading();
    }

    /**
     * Opens the event store and starts the recorder on it. The records carry the id that this
     * device goes by as their session id.
     */
    void open(Context context) {
        storeProvider = EventDatabaseHelper.getInstance(context, StoreType.PRIMARY, ExecutorHolder.threadPool);
        sink = new SessionEventUploader(this);
        sink.setSessionId(DeviceIds.getDeviceId());
    }

    /** An Activity event happened in the foreground: one record marks it, however many come in a row. */
    void onActivityEvent() {
        SimpleEventBuilder builder = new SimpleEventBuilder(EventType.COLLAPSIBLE);
        populate(builder);
        sink.submitRecord(builder, UploadTiming.BATCHED);
    }

    /** The app went to the background: what it recorded goes to the results server. */
    void onAppBackground() {
        uploadQueue.requestUpload();
    }

    /** The client finished going to the background: the recorder waits a second at most for that upload. */
    void onBackground() {
        sink.flush();
    }

    void track(EventKind key) {
        // Passes a fresh mutable map, so this overload never hands null params on.
        track(key, new HashMap<String, Object>());
    }

    void track(EventKind key, Map<String, Object> params) {
        // An SDK event: no app event name, and uploaded immediately rather than batched.
        track(null, key, params, UploadTiming.IMMEDIATE);
    }

    /** Records an event of the app (its name) or of the SDK (its key) with its attributes. */
    void track(String name, EventKind key, Map<String, Object> params, UploadTiming timing) {
        EventBuilder<?> builder = ObjectEventLog.createBuilder();
        populate(builder);
        builder.setName(name).setKey(key).setProperties(params);
        sink.submitRecord(builder, timing);
        // Reads the volatile field once, so a callback cleared by another thread between the null
        // check and the call cannot cause a NullPointerException.
        EventCallback callback = eventCallback;
        if (callback != null) {
            callback.onEvent(name, key, params);
        }
    }

    /** Fills in what every record has: when it was made, and the attributes. */
    void populate(EntryBuilder<?, ?> builder) {
        // currentTimeMillis gives wall time, while elapsedRealtime keeps counting across
        // wall-clock changes and deep sleep.
        builder.setTimestamp(System.currentTimeMillis()).setSystemTime(SystemClock.elapsedRealtime()).setMetadata(metadata);
        // Every record's attributes are reset to an empty immutable map, whatever the builder held
        // before.
        builder.attributes = Collections.emptyMap();
    }

    /** The records that wait to be uploaded: those in the store and those in the queue. */
    int countPendingEvents() {
        return storeProvider.get().getStore().count() + uploadQueue.size();
    }

    /** Hands a call to the process that makes it for this one; no such process exists in this build. */
    void enqueue(String label, Object... args) {
        ApptimizeLog.warning(LOG_TAG, "no process takes the call " + label);
    }

    /** Tracks a diagnostic event: a map payload gives its params, anything else is the error it names. */
    @Override
    @SuppressWarnings("unchecked")
    public void dispatch(EventKind key, Object payload) {
        // For example, a payload that is an IOException becomes params {error: its toString()},
        // and a null payload becomes {error: "null"}.
        track(key, payload instanceof Map ? (Map<String, Object>) payload
                : Collections.<String, Object>singletonMap("error", String.valueOf(payload)));
    }
}
