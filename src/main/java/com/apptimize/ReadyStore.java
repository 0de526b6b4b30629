/*
 * An EventReadView that sends each read to EventDatabaseHelper. Every call fetches the initialized
 * database again rather than holding a handle. start and stop do nothing here.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The read view of the event database once it is open.
 */
class ReadyStore implements EventReadView {
    private final EventDatabaseHelper helper;

    ReadyStore(EventDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public String lookup(String itemId) {
        return helper.readValue(helper.getInitializedDatabase(), itemId);
    }

    @Override
    public List<JSONObject> getPending() {
        return helper.loadRecords(helper.getInitializedDatabase());
    }

    @Override
    public int count() {
        return helper.countRecords(helper.getInitializedDatabase());
    }

    @Override
    public JSONObject toJson() {
        return helper.loadLatestConfig(helper.getInitializedDatabase());
    }
}
