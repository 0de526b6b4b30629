/*
 * Wraps one visual-change Event with two condition sets, those that must all hold and those of
 * which any one counts, as a leaf of the metadata tree. fromJson reads the event from a nested
 * object and both condition sets from the node's own object. toJson writes all three back into one
 * new object. Visitors reach the node through accept, which selects the visitor's EventItem
 * overload.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata node that carries one visual-change {@link Event}.
 */
public class EventItem implements ConfigNode {
    // The key is a hidden string, like the rest of the code's.
    private static final String KEY = "";

    private final Event entry;
    private final RequiredConditions matchAll;
    private final ExclusionConditions matchAny;

    private EventItem(Event entry, RequiredConditions matchAll, ExclusionConditions matchAny) {
        this.entry = entry;
        this.matchAll = matchAll;
        this.matchAny = matchAny;
    }

    public static EventItem fromJson(JSONObject json, ConfigHolder context) throws JSONException {
        // The nested event object is required, because getJSONObject throws when it is missing;
        // ExclusionConditions.fromJson turns an absent list into an empty set instead.
        return new EventItem(Event.parse(json.getJSONObject(KEY)), RequiredConditions.fromJson(json, context),
                ExclusionConditions.fromJson(json, context));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        matchAll.writeTo(json);
        // An empty exclusion set writes nothing, so a node without exclusions round-trips without
        // that key.
        matchAny.writeTo(json);
        json.put(KEY, entry.toJson());
        return json;
    }

    /** The conditions of which one is enough for the item's event to apply. */
    public List<Condition> getMatchAny() {
        return matchAny.getConditions();
    }

    /** The conditions that together make the item's event apply. */
    public List<Condition> getMatchAll() {
        return matchAll.getConditions();
    }

    public Event getEntry() {
        return entry;
    }

    @Override
    public boolean accept(RecordVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A leaf: a walk over the tree finds nothing below this node.
        return Collections.emptyList();
    }
}
