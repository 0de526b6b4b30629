/*
 * Parses one visual-change rule into an ordered route of ParamMap elements and a list of
 * PropertyChange items. It keeps the source JSON so that toJson returns the very object it was
 * parsed from. parseList builds one Event per array element, and getConditions flattens the items
 * of many events into one list in event order. The handlers list is package-visible so that other
 * classes of the package can reach the parsed items directly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual-change rule from the metadata: the change items it applies to views, kept with its JSON.
 */
public class Event {
    public static int flowMode;

    // Keys are hidden strings, like the rest of the code's.
    private static final String KEY = "";

    final List<ChangeItem> handlers = new ArrayList<>();
    private final List<ParamMap> path = new ArrayList<>();
    private final JSONObject json;

    private Event(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads a rule: the route of elements down to the view it changes, and the property changes
     * (name and value) it makes there.
     */
    public static Event parse(JSONObject json) {
        Event event = new Event(json);
        // An absent or non-array value gives null here, so the loop runs zero times and the list
        // stays empty.
        JSONArray route = json.optJSONArray(KEY);
        for (int i = 0; route != null && i < route.length(); i++) {
            JSONObject element = route.optJSONObject(i);
            // Array elements that are not objects are skipped rather than failing the parse.
            if (element != null) {
                try {
                    event.path.add(new ParamMap(element));
                } catch (JSONException e) {
                    // parse does not declare ParseException, so it must be unchecked; one bad
                    // route element aborts the whole rule.
                    throw new ParseException(e.toString());
                }
            }
        }
        JSONArray changes = json.optJSONArray(KEY);
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject change = changes.optJSONObject(i);
            if (change != null) {
                // opt gives null for a change without a value, and such a change is still added,
                // with a null value.
                event.handlers.add(new PropertyChange(change.optString(KEY), change.opt(KEY)));
            }
        }
        return event;
    }

    public static List<Event> parseList(JSONArray json) throws JSONException {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // Unlike parse, this throws through getJSONObject on a non-object element, so one bad
            // entry fails the whole list.
            events.add(parse(json.getJSONObject(i)));
        }
        return events;
    }

    /** The route from the window's element down to the view that the change items apply to. */
    public List<ParamMap> getPath() {
        return path;
    }

    /** The change items of all the events, in order. */
    public static List<ChangeItem> getConditions(List<Event> events) {
        List<ChangeItem> all = new ArrayList<>();
        for (Event event : events) {
            all.addAll(event.handlers);
        }
        return all;
    }

    public JSONObject toJson() {
        return json;
    }
}
