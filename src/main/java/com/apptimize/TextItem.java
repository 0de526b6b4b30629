package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata node that carries one visual-change {@link Event}.
 */
public class TextItem implements ConfigNode {
    // The key is a hidden string, like the rest of the code's.
    private static final String KEY = "";

    private final Event entry;

    private TextItem(Event entry) {
        this.entry = entry;
    }

    public static TextItem fromJson(JSONObject json, ConfigHolder context) throws JSONException {
        return new TextItem(Event.parse(json.getJSONObject(KEY)));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, entry.toJson());
        return json;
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
        return Collections.emptyList();
    }
}
