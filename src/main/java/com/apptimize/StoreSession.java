/*
 * Batches inserts and removals of event records against the event database, with count giving how
 * many are stored; a caller commits, then closes.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event database: nothing of it stays unless it is committed before it
 * is closed.
 */
interface StoreSession {
    void insert(List<EventLogRecord> records);

    void remove(List<JSONObject> records);

    int count();

    void commit();

    void close();
}
