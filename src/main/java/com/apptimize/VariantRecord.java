/*
 * Parses a variant from metadata JSON, holding its required and exclusion conditions, weight,
 * identifying names and trigger entries. As a ConfigNode its children are its entries, so tree
 * walks such as StringSetDownloader.extractUrls reach them; as an ItemListSource it gives the
 * required conditions as primary items and the exclusions as secondary ones. toJson writes back
 * the conditions, the id, the weight when present and the entries when there are any.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant in the metadata: its id, weight, conditions and the records it sets.
 */
public class VariantRecord implements Action, ItemListSource, ConfigNode, ApptimizeTestInfo {
    // Keys are hidden strings, like the rest of the code's.
    private static final String ID_KEY = "";
    private static final String WEIGHT_KEY = "";
    private static final String ENTRIES_KEY = "";
    private static final String EXPERIMENT_ID_KEY = "";
    private static final String EXPERIMENT_NAME_KEY = "";
    private static final String VARIANT_NAME_KEY = "";
    private static final String FILTER_NAME_KEY = "";
    private static final String KEY_KEY = "";

    private final RequiredConditions eventConfig;
    private final ExclusionConditions exclusions;
    private final Long id;
    private final Long weight;
    private final List<TriggerAction> entries;
    private final Long experimentId;
    private final String experimentName;
    private final String variantName;
    private final String filterName;
    private final String key;

    VariantRecord(RequiredConditions eventConfig, ExclusionConditions exclusions, Long id, Long experimentId, String variantName,
                  String experimentName, String key, List<TriggerAction> entries, String filterName, Long weight) {
        this.eventConfig = eventConfig;
        this.exclusions = exclusions;
        this.id = id;
        this.experimentId = experimentId;
        this.variantName = variantName;
        this.experimentName = experimentName;
        this.key = key;
        this.weight = weight;
        this.filterName = filterName;
        // Wraps rather than copies, so the list is read-only to users of this record but still
        // reflects the caller's list; fromJson passes a fresh one.
        this.entries = Collections.unmodifiableList(entries);
    }

    public static VariantRecord fromJson(JSONObject json, ConfigHolder context) throws JSONException {
        // Both condition sets are read from the same top-level object rather than from a nested
        // one.
        RequiredConditions eventConfig = RequiredConditions.fromJson(json, context);
        ExclusionConditions exclusions = ExclusionConditions.fromJson(json, context);
        // getLong makes the id mandatory: a missing or non-numeric id throws JSONException.
        long id = json.getLong(ID_KEY);
        // -1 marks an absent weight and is turned into null, so an explicit weight of -1 is also
        // read as no weight.
        Long weight = json.optLong(WEIGHT_KEY, -1L);
        if (weight == -1) {
            weight = null;
        }
        List<TriggerAction> entries = new ArrayList<>();
        // Entries are optional; a missing array leaves the list empty, and each element must be an
        // object that TriggerAction parses.
        JSONArray array = json.optJSONArray(ENTRIES_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                entries.add(TriggerAction.fromJson(array.getJSONObject(i), context));
            }
        }
        // The remaining fields use opt reads and fall back to optLong's and optString's defaults
        // instead of failing.
        return new VariantRecord(eventConfig, exclusions, id, json.optLong(EXPERIMENT_ID_KEY), json.optString(VARIANT_NAME_KEY),
                json.optString(EXPERIMENT_NAME_KEY), json.optString(KEY_KEY), entries, json.optString(FILTER_NAME_KEY), weight);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The condition sets write themselves into the same top-level object they were read from.
        eventConfig.writeTo(json);
        exclusions.writeTo(json);
        // Unboxes id, which fromJson always sets from a primitive.
        json.put(ID_KEY, id.longValue());

        // Weight and entries are written only when present or non-empty, so absent values stay
        // absent when read back.
        if (weight != null) {
            json.put(WEIGHT_KEY, weight.longValue());
        }
        if (!entries.isEmpty()) {
            JSONArray array = new JSONArray();
            for (TriggerAction entry : entries) {
                array.put(entry.toJson());
            }
            json.put(ENTRIES_KEY, array);
        }
        return json;
    }

    public Long getId() {
        return id;
    }

    public Long getExperimentId() {
        return experimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Long getWeight() {
        return weight;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return eventConfig.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return exclusions.getConditions();
    }

    @Override
    public JSONArray exportRules(EvaluationScope options) throws JSONException {
        // Returns as JSON the required conditions that match the scope; the exclusions are in
        // neither export.
        return Condition.toJsonArrayFor(Condition.filterMatching(getPrimaryItems(), options), options);
    }

    @Override
    public JSONArray exportAllRules(EvaluationScope options) throws JSONException {
        // Returns as JSON the required conditions that do not match the scope.
        return Condition.toJsonArrayFor(Condition.filterNotMatching(getPrimaryItems(), options), options);
    }

    @Override
    public boolean accept(RecordVisitor visitor) {
        // Double dispatch: the visitor's overload for VariantRecord handles this record, and its
        // result is returned.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Returns a fresh list on each call, so callers such as extractUrls may add to it or
        // remove from it without touching entries.
        return new ArrayList<ConfigNode>(entries);
    }
}
