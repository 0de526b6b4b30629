/*
 * Holds one parsed configuration: trigger rules, required and exclusion condition sets, variant
 * records, hash-bucket rules and optional settings. fromJson builds each part from a JSON object,
 * using keys taken from the STRINGS table, and toJson writes the parts back, leaving out empty or
 * absent ones. The two condition lists are served through ItemListSource, and ConfigNode places
 * the object in a visitor tree whose children are the variants followed by the rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements ItemListSource, ConfigNode {
    /**
     * Children for visitor traversal: variants then rules, copied into a new list at construction,
     * so later changes to either source list do not show here.
     */
    private final List<ConfigNode> all;
    private final RequiredConditions eventConfig;
    private final List<HashBucketConfig> rules;
    private final ExclusionConditions screenConfig;
    /**
     * Null when the input had no settings object; toJson then writes no entry for it.
     */
    private final Settings targeting;
    /**
     * Never null: fromJson falls back to RuleList.create() when the array is missing.
     */
    private final RuleList triggers;
    private final List<VariantRecord> variants;
    /**
     * JSON key names, indexed by position; fromJson and toJson each read their keys from fixed
     * slots.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    // Strings are XOR-encoded with a repeating five-character key.
    private static String decode(String encoded) {
        // Each character is XORed with the key for its position modulo five; e.g. position 7 gives
        // 7 % 5 = 2, so key 109. intern makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Private, so instances come only from fromJson, which always passes non-null lists and
     * condition sets; targeting may be null.
     */
    private AppConfig(RuleList triggers, RequiredConditions eventConfig, ExclusionConditions screenConfig, List<VariantRecord> variants, List<HashBucketConfig> rules, Settings targeting) {
        this.triggers = triggers;
        this.eventConfig = eventConfig;
        this.screenConfig = screenConfig;
        this.variants = variants;
        this.rules = rules;
        this.targeting = targeting;
        List<ConfigNode> list = new ArrayList<>();
        list.addAll(getVariants());
        list.addAll(getRules());
        this.all = Collections.unmodifiableList(list);
    }

    public static AppConfig fromJson(JSONObject config, ConfigHolder context) throws JSONException {
        int flag = TriggerAction.instanceCount;
        RuleList triggers = RuleList.create();
        // A missing or non-array entry leaves the empty default rather than failing.
        JSONArray jsonArray = config.optJSONArray(STRINGS[7]);
        if (jsonArray != null) {
            triggers = RuleList.fromJson(jsonArray);
        }
        // Both condition sets parse from the whole config object, not a nested one, matching
        // toJson, where writeTo merges their keys into the same top-level object.
        RequiredConditions eventConfig = RequiredConditions.fromJson(config, context);
        ExclusionConditions screenConfig = ExclusionConditions.fromJson(config, context);
        List<VariantRecord> variants = new ArrayList<>();
        JSONArray jsonVariations = config.optJSONArray(STRINGS[5]);
        if (jsonVariations != null) {
            int i = 0;
            // Elements are parsed in array order; getJSONObject throws JSONException if an element
            // is not an object, which aborts the whole parse.
            while (i != jsonVariations.length()) {
                variants.add(VariantRecord.fromJson(jsonVariations.getJSONObject(i), context));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        List<HashBucketConfig> rules = new ArrayList<>();
        JSONArray jsonRules = config.optJSONArray(STRINGS[6]);
        if (jsonRules != null) {
            int i = 0;
            while (i != jsonRules.length()) {
                rules.add(HashBucketConfig.fromJson(jsonRules.getJSONObject(i), context));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        Settings targeting = null;
        JSONObject jsonTargeting = config.optJSONObject(STRINGS[4]);
        if (jsonTargeting != null) {
            targeting = Settings.fromJson(jsonTargeting);
        }
        return new AppConfig(triggers, eventConfig, screenConfig, variants, rules, targeting);
    }

    public JSONObject toJson() throws JSONException {
        int i = TriggerAction.instanceCount;
        JSONObject json = new JSONObject();
        // An empty trigger list writes no key; reading that output back gives RuleList.create()
        // again.
        if (!this.triggers.getRules().isEmpty()) {
            json.put(STRINGS[1], this.triggers.toJson());
        }
        this.eventConfig.writeTo(json);
        this.screenConfig.writeTo(json);
        // Empty lists are omitted, and fromJson turns a missing array into an empty list, so
        // emptiness survives a round trip.
        if (!this.variants.isEmpty()) {
            JSONArray jsonVariations = new JSONArray();
            Iterator<VariantRecord> it = this.variants.iterator();
            while (it.hasNext()) {
                VariantRecord variant = it.next();
                jsonVariations.put(variant.toJson());
                if (i != 0) {
                    break;
                }
            }
            json.put(STRINGS[3], jsonVariations);
        }
        if (!this.rules.isEmpty()) {
            JSONArray jsonRules = new JSONArray();
            Iterator<HashBucketConfig> it = this.rules.iterator();
            while (it.hasNext()) {
                HashBucketConfig rule = it.next();
                jsonRules.put(rule.toJson());
                if (i != 0) {
                    break;
                }
            }
            json.put(STRINGS[2], jsonRules);
        }
        Settings settings = this.targeting;
        if (settings != null) {
            json.put(STRINGS[0], settings.toJson());
        }
        return json;
    }

    /**
     * Primary items are the required conditions and secondary items the exclusion conditions.
     */
    @Override // com.apptimize.ItemListSource
    public List<Condition> getPrimaryItems() {
        return this.eventConfig.getConditions();
    }

    @Override // com.apptimize.ItemListSource
    public List<Condition> getSecondaryItems() {
        return this.screenConfig.getConditions();
    }

    public RuleList getTriggers() {
        return this.triggers;
    }

    public List<VariantRecord> getVariants() {
        return this.variants;
    }

    public List<HashBucketConfig> getRules() {
        return this.rules;
    }

    public Settings getTargeting() {
        return this.targeting;
    }

    /**
     * Double dispatch: the visitor's overload for AppConfig runs and its result is returned
     * unchanged.
     */
    @Override // com.apptimize.ConfigNode
    public boolean accept(RecordVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return this.all;
    }
}
