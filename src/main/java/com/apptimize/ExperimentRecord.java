/*
 * Holds one experiment of the metadata: its required and excluding conditions, an optional id,
 * limit, weight, mode and label, a name with a fallback, and its trigger actions. fromJson reads
 * the scalar fields, treating -1 or empty as absent, and collects the actions from two arrays. The
 * constructor then passes the weight to every change item of every EventRecord among the actions
 * and takes a copy of the actions as the node's children. getKind derives a kind from the mode and
 * the weight, and the export methods turn the primary conditions that do or do not match a scope
 * into JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentRecord implements Action, ItemListSource, ConfigNode {
    private final Long limit;
    private final Long experimentId;
    private final String name;
    private final String label;
    private final Long weight;
    private final String mode;
    private final RequiredConditions eventConfig;
    private final ExclusionConditions exclusions;
    private final List<? extends TriggerAction> entries;
    private final List<ConfigNode> children;
    /**
     * Filled by the static block at class load, before any static method runs, which matters
     * because fromJson reads its keys from this table.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // Each entry is decoded at its own index, so the indices used below refer to the
            // decoded table in the same order as the encoded one.
            strings[n] = decode(encoded[n]);
        }
    }

    public ExperimentRecord(RequiredConditions eventConfig, ExclusionConditions exclusions, String mode, Long experimentId, Long limit, String name, Long weight, String label, List<? extends TriggerAction> list) {
        // Shared control-flow flag checked by the loops below
        int flag = TriggerAction.instanceCount;
        this.eventConfig = eventConfig;
        this.exclusions = exclusions;
        this.experimentId = experimentId;
        this.mode = mode;
        this.limit = limit;
        this.name = name;
        this.weight = weight;
        this.label = label;
        this.entries = list;
        // Every change item of each EventRecord is given this record's weight, which may be null;
        // actions of other types are left alone.
        Iterator<? extends TriggerAction> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            TriggerAction next = it.next();
            if (next instanceof EventRecord) {
                Iterator it2 = ((EventRecord) next).getEvent().handlers.iterator();
                do {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ((ChangeItem) it2.next()).applyWeight(weight);
                } while (flag == 0);
            }
            if (flag != 0) {
                break;
            }
        }
        // The children are a copy taken after weighting and wrapped as unmodifiable, so later
        // changes to the passed list do not show in getChildren, while getEntries still returns
        // the list as it was passed.
        this.children = Collections.unmodifiableList(new ArrayList(getEntries()));
    }

    public static ExperimentRecord fromJson(JSONObject json, ConfigHolder configHolder) throws JSONException {
        RequiredConditions eventConfig = RequiredConditions.fromJson(json, configHolder);
        ExclusionConditions exclusions = ExclusionConditions.fromJson(json, configHolder);
        // optLong gives -1 for a missing or non-numeric value, and -1 then becomes null, so an
        // explicit -1 in the JSON also reads as absent; an empty object gives a null id.
        Long experimentId = json.optLong(strings[11], -1L);
        if (experimentId.longValue() == -1) {
            experimentId = null;
        }
        String name = json.optString(strings[15]);
        // A missing or empty name falls back to a table constant, so a record built by fromJson
        // never has a null name.
        if (name == null || "".equals(name)) {
            name = strings[17];
        }
        Long limit = json.optLong(strings[13], -1L);
        if (limit.longValue() == -1) {
            limit = null;
        }
        String label = json.optString(strings[16]);
        // Unlike the name, an empty label becomes null instead of taking a fallback.
        if (label == null || "".equals(label)) {
            label = null;
        }
        Long weight = json.optLong(strings[12], -1L);
        if (weight.longValue() == -1) {
            weight = null;
        }
        String mode = json.optString(strings[14]);
        if (mode == null || "".equals(mode)) {
            mode = null;
        }
        ArrayList entries = new ArrayList();
        // The actions of the first array come before those of the second, and each array keeps its
        // own order; the combined list is the one the constructor weights.
        addEntries(entries, json, strings[19], configHolder);
        addEntries(entries, json, strings[18], configHolder);
        return new ExperimentRecord(eventConfig, exclusions, mode, experimentId, limit, name, weight, label, entries);
    }

    private static void addEntries(List<TriggerAction> list, JSONObject json, String key, ConfigHolder configHolder) throws JSONException {
        int flag = TriggerAction.instanceCount;
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            int i = 0;
            do {
                if (i == array.length()) {
                    return;
                }
                // Each element must be an object, because getJSONObject throws otherwise and fails
                // the whole record.
                list.add(TriggerAction.fromJson(array.getJSONObject(i), configHolder));
                i++;
            } while (flag == 0);
        }
    }

    public JSONObject toJson() throws JSONException {
        int flag = TriggerAction.instanceCount;
        JSONObject json = new JSONObject();
        this.eventConfig.writeTo(json);
        this.exclusions.writeTo(json);
        // Only set fields are written; a null id, limit or weight leaves its key out.
        if (this.experimentId != null) {
            json.put(strings[3], this.experimentId.longValue());
        }
        // The name is left out when it equals one constant of the table, so such a name is not
        // written back.
        if (!this.name.equals(strings[10])) {
            json.put(strings[7], this.name);
        }
        if (this.limit != null) {
            json.put(strings[5], this.limit.longValue());
        }
        if (!(this.label == null || this.label == null)) {
            json.put(strings[9], this.label);
        }
        if (this.weight != null) {
            json.put(strings[6], this.weight.longValue());
        }
        if (!(this.mode == null || this.mode == null)) {
            json.put(strings[4], this.mode);
        }
        // An empty action list writes no array at all.
        if (!this.entries.isEmpty()) {
            JSONArray array = new JSONArray();
            for (TriggerAction entry : this.entries) {
                array.put(entry.toJson());
                if (flag != 0) {
                    break;
                }
            }
            json.put(strings[8], array);
        }
        return json;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return this.eventConfig.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return this.exclusions.getConditions();
    }

    public List<? extends TriggerAction> getEntries() {
        return this.entries;
    }

    public String getKind() {
        // An explicit non-empty mode wins; otherwise the kind depends only on whether a weight is
        // set, so an unweighted record gets one fixed kind and a weighted record gets another.
        if (this.mode != null && !"".equals(this.mode)) {
            return this.mode;
        }
        if (this.weight == null) {
            return strings[1];
        }
        return strings[2];
    }

    public Boolean isStandard() {
        // Compares against getKind rather than the stored mode, so when no mode is set the result
        // follows the weight.
        return Boolean.valueOf(strings[20].equals(getKind()));
    }

    public Boolean isExclusive() {
        return Boolean.valueOf(strings[0].equals(getKind()));
    }

    public String getName() {
        return this.name;
    }

    public Long getLimit() {
        return this.limit;
    }

    public Long getExperimentId() {
        return this.experimentId;
    }

    @Override
    public Long getWeight() {
        return this.weight;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public JSONArray exportRules(EvaluationScope scope) throws JSONException {
        // Filters the primary conditions by the scope and writes each one that matches in that
        // scope's context; exportAllRules does the same for the conditions that do not match.
        return Condition.toJsonArrayFor(Condition.filterMatching(getPrimaryItems(), scope), scope);
    }

    @Override
    public JSONArray exportAllRules(EvaluationScope scope) throws JSONException {
        return Condition.toJsonArrayFor(Condition.filterNotMatching(getPrimaryItems(), scope), scope);
    }

    @Override
    public boolean accept(RecordVisitor recordVisitor) {
        return recordVisitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return this.children;
    }

    // Strings are stored XOR-masked with a five-value key and decoded once at class load.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 118;
                    break;
            }
            // The mask cycles with the position, so index 5 uses the same mask as index 0, and
            // index 7 the same as index 2.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interned, so equal decoded constants are the same String instance.
        return new String(chars).intern();
    }
}
