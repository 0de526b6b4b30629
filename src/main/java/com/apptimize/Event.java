package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A visual-change rule from the metadata: the change items it applies to views, kept with its JSON.
 */
public class Event {
    public static int flowMode;

    final List<ConditionHandler> handlers = new ArrayList<>();
    private final JSONObject json;

    private Event(JSONObject json) {
        this.json = json;
    }

    public static Event parse(JSONObject json) {
        return new Event(json);
    }

    /** The change items of all the events, in order. */
    public static List<ConditionHandler> getConditions(List<Event> events) {
        List<ConditionHandler> all = new ArrayList<>();
        for (Event event : events) {
            all.addAll(event.handlers);
        }
        return all;
    }

    public JSONObject toJson() {
        return json;
    }
}
