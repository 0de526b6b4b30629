/*
 * Declares the event log writer: record submission with an upload timing, flushing, the session
 * id, handling of batch upload responses and acknowledged event kinds, and stopping.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Records the event log and takes the results server's answers to its uploads.
 */
interface EventSink {
    void stop();

    boolean isStopped();

    void flush();

    void signalFlushed();

    void setSessionId(String id);

    void submitRecord(EntryBuilder<?, ?> builder, UploadTiming flusher);

    void handleBatchResponse(List<JSONObject> batch, HttpURLConnection conn);

    void flushAll();

    void handleAcks(Set<EventKind> acks);
}
