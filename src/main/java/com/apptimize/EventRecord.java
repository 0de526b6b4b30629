/*
 * Carries a visual-change Event as a trigger action. It adds that event to the list that
 * onRulesChanged is given, and it writes the event's fields into its own JSON.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record that carries a visual-change {@link Event}, parsed from the record's own JSON.
 */
public class EventRecord extends TriggerAction {
    private final Event event;

    public EventRecord(Event event, RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        super(sessionInfo, targetInfo);
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public void onRulesChanged(List<Event> events) {
        // Appends to the caller's list rather than returning a new one, so one list can gather the
        // events of many records.
        events.add(event);
    }

    @Override
    protected void populate(JSONObject json) throws JSONException {
        // Every top-level key of the event's JSON is copied flat into the record's JSON, and a
        // same-named key already there is replaced.
        JSONObject source = event.toJson();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, source.get(key));
        }
    }

    @Override
    public String getType() {
        return "";
    }
}
