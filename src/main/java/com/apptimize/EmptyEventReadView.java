/*
 * Implements EventReadView with no data: start and stop do nothing, lookup and toJson return null,
 * and count is zero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The read view of an event database that is not open yet: it holds nothing.
 */
public class EmptyEventReadView implements EventReadView {

    public EmptyEventReadView(EventDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }


    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public String lookup(String id) {
        return null;
    }

    @Override
    public List<JSONObject> getPending() {
        // A new list on every call, so a caller that adds to it changes nothing seen by later
        // calls.
        return new ArrayList<>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    final EventDatabaseHelper databaseHelper;
}
