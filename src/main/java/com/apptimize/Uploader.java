/*
 * Keeps in-memory records, writes them into store sessions, and uploads them together with the
 * store's pending records. requestUpload queues an UploadRequestTask on the owner's task runner,
 * which calls upload. upload snapshots the list under the lock, posts the combined JSON array, and
 * removes only the snapshot once a connection comes back. The list is guarded by this object's
 * monitor; serverUrl and stopped are volatile, so the worker sees changes made on other threads.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The records that wait to be stored and uploaded, and their upload: on the worker, the stored
 * and the waiting records go to the results server as one batch, and the recorder hears the
 * server's answer. Records that the server did not take stay for the next upload.
 */
class Uploader {
    private final SdkManager owner;
    private final HttpRequestFactory transport = new ConnectionManager();
    final List<EventLogRecord> records = new ArrayList<>();
    // The results server; no upload happens until the start names it.
    volatile String serverUrl;
    /**
     * Once set by shutdown it is never cleared, so later requests and uploads do nothing.
     */
    private volatile boolean stopped;

    Uploader(SdkManager owner) {
        this.owner = owner;
    }

    synchronized void enqueue(EventLogRecord record) {
        records.add(record);
    }

    synchronized int size() {
        return records.size();
    }

    synchronized void clear() {
        records.clear();
    }

    synchronized void writeTo(StoreSession session) {
        // The lock is held across the insert, so no record is added or cleared mid-write; the list
        // itself is handed to the session.
        session.insert(records);
    }

    void shutdown() {
        stopped = true;
    }

    void requestUpload() {
        if (!stopped) {
            owner.taskRunner.submit(new UploadRequestTask(this));
        }
    }

    void upload() {
        // Read once, so the whole upload uses one URL even if the field changes meanwhile.
        String url = serverUrl;
        if (stopped || url == null) {
            return;
        }
        List<JSONObject> batch = new ArrayList<>();
        try {
            batch.addAll(owner.storeProvider.get().getStore().getPending());
        } catch (RuntimeException e) {
            // A store read failure is logged, and the upload continues with the in-memory records
            // alone.
            ApptimizeLog.error(SdkManager.LOG_TAG, "the stored records can't be read", e);
        }
        List<EventLogRecord> sent;
        synchronized (this) {
            // Copied under the lock, so records enqueued during the send are not removed
            // afterwards.
            sent = new ArrayList<>(records);
        }
        try {
            for (EventLogRecord record : sent) {
                batch.add(record.toJson());
            }
        } catch (JSONException e) {
            ApptimizeLog.errorForced(SdkManager.LOG_TAG, "a record can't be written", e);
            // If any record fails to serialize, nothing is sent and signalFlushed is not called.
            return;
        }
        if (!batch.isEmpty()) {
            byte[] body = new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8);
            RequestResult result = transport.sendRequest(URI.create(url), new RequestPayload(body),
                    Collections.singletonList(Pair.create("Content-Type", "application/json")));
            // A null connection means the request did not go through; the records stay for the
            // next upload.
            if (result.connection != null) {
                synchronized (this) {
                    records.removeAll(sent);
                }
                owner.sink.handleBatchResponse(batch, result.connection);
            }
        }
        // Reached whether or not anything was sent, but not after the early returns above.
        owner.sink.signalFlushed();
    }
}
