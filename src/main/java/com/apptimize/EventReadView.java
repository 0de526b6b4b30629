/*
 * Declares the read side of the event store: start and stop, lookup by item id, the pending
 * records, their count and a JSON export.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface EventReadView {
    void start();

    void stop();

    String lookup(String itemId);

    List<JSONObject> getPending();

    int count();

    JSONObject toJson();
}
