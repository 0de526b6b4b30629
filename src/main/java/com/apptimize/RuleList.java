/*
 * Holds a list of RuleEntry values and converts it to and from a JSONArray of arrays, one inner
 * array per entry, with RuleEntry doing each conversion. create gives an empty list. getRules
 * returns the internal list itself, so changes made through it show up in later toJson output.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RuleList {

    private List<RuleEntry> rules;

    private RuleList(List<RuleEntry> rules) {
        this.rules = rules;
    }

    public static RuleList create() {
        return new RuleList(new ArrayList<>());
    }

    public static RuleList fromJson(JSONArray json) throws JSONException {
        int breakFlag = Flags.breakFlag;
        List<RuleEntry> rules = new ArrayList<>();

        for (int index = 0; index != json.length(); index++) {
            // getJSONArray throws JSONException when an element is not an array, which aborts the
            // whole parse.
            rules.add(RuleEntry.fromJson(json.getJSONArray(index)));

            if (breakFlag != 0) {
                break;
            }
        }
        return new RuleList(rules);
    }

    public JSONArray toJson() {
        int breakFlag = Flags.breakFlag;

        JSONArray result = new JSONArray();
        for (RuleEntry rule : rules) {
            result.put(rule.toJson());

            if (breakFlag != 0) {
                break;
            }
        }
        return result;
    }

    public List<RuleEntry> getRules() { return rules; }
}
