/*
 * Starts a transaction on construction; inserts, deletes and counts then run inside it through the
 * helper.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event database.
 */
class DatabaseSession implements StoreSession {
    private final EventDatabaseHelper helper;
    private final SQLiteDatabase db;

    DatabaseSession(EventDatabaseHelper helper) {
        this.helper = helper;
        this.db = helper.getInitializedDatabase();
        db.beginTransaction();
    }

    @Override
    public void insert(List<EventLogRecord> records) {
        helper.insertRecords(db, records);
    }

    @Override
    public void remove(List<JSONObject> records) {
        helper.deleteRecords(db, records);
    }

    @Override
    public int count() {
        return helper.countRecords(db);
    }

    @Override
    public void commit() {
        // Only marks the transaction as successful; the writes are kept when close ends it, and
        // without this call close rolls them all back.
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        // Android transactions are bound to the thread that began them, so close must run once, on
        // the thread that made the session.
        db.endTransaction();
    }
}
