/*
 * Wraps one metadata rule as the JSON object it was read from, with no parsing. As a ConfigNode it
 * is a leaf that hands itself to visitors.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A rule of the metadata root. It is kept as its JSON; the key provider reads it.
 */
public class Rule implements ConfigNode {
    private final JSONObject json;

    private Rule(JSONObject json) {
        this.json = json;
    }

    public static Rule fromJson(JSONObject json, ConfigHolder context) {
        return new Rule(json);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public boolean accept(RecordVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A rule has no child nodes, so a walk over the tree stops here.
        return Collections.emptyList();
    }
}
