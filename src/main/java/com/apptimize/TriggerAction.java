/*
 * Base for configuration records that carry required and exclusion conditions plus a typed payload
 * that subclasses fill in. fromJson reads a type tag, parses both condition sets and dispatches to
 * the matching record subclass. Unknown types and malformed JSON become a FallbackRecord that
 * holds the raw object. toJson works the other way: the conditions and type tag go in first, then
 * populate adds the subclass fields. Lookup keys and log messages come from a string table built
 * once in the static initializer.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TriggerAction implements ItemListSource, ConfigNode {
    final static String logTag = TriggerAction.class.getSimpleName();

    public static int instanceCount = 0;

    /**
     * These conditions are returned as the primary items and written into the JSON by toJson.
     */
    private RequiredConditions sessionInfo;
    private ExclusionConditions targetInfo;

    TriggerAction(RequiredConditions sessionInfo, ExclusionConditions targetInfo) {
        this.sessionInfo = sessionInfo;
        this.targetInfo = targetInfo;
    }

    /**
     * Subclass hook that adds its own fields to the object toJson is building. It runs after the
     * shared keys, so a subclass key with the same name replaces the earlier value.
     */
    protected abstract void populate(JSONObject json) throws JSONException;

    public abstract String getType();

    public void onRulesChanged(List<Event> events) {
        /* do nothing */
    }

    @Override
    public List<Condition> getPrimaryItems() {
        return sessionInfo.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return targetInfo.getConditions();
    }

    public JSONObject toJson() throws JSONException {
        // FallbackRecord output comes from FallbackRecord.buildJson rather than from the generic
        // path below.
        if (this instanceof FallbackRecord) {
            return FallbackRecord.buildJson((FallbackRecord)this);
        }
        JSONObject result = new JSONObject();
        sessionInfo.writeTo(result);
        targetInfo.writeTo(result);
        result.put(stringTable[0], getType());
        populate(result);
        return result;
    }

    /**
     * No JSONException escapes from here: a missing key or a bad field anywhere in parsing is
     * logged and turned into a FallbackRecord that wraps the input.
     */
    public static TriggerAction fromJson(JSONObject value, ConfigHolder env) {
        try {
            String type = value.getString(stringTable[11]);
            RequiredConditions sessionInfo = RequiredConditions.fromJson(value, env);
            ExclusionConditions targetInfo = ExclusionConditions.fromJson(value, env);
            // Type tags are checked in sequence and the first match picks the record class. Only
            // FieldRecord and EventRecord are built here directly; the other classes parse their
            // own fields.
            if (stringTable[9].equals(type)) {
                return new FieldRecord(
                        value.getString(stringTable[16]),
                        value.getString(stringTable[15]),
                        false, sessionInfo, targetInfo);
            }
            if (stringTable[12].equals(type)) {
                return IntegerRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[13].equals(type)) {
                return ListRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[18].equals(type)) {
                return SetRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[8].equals(type)) {
                return BoolRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[17].equals(type)) {
                return NumberRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[19].equals(type)) {
                return StringRecord.parse(value, sessionInfo, targetInfo);
            }
            if (stringTable[10].equals(type)) {
                return new EventRecord(Event.parse(value), sessionInfo, targetInfo);
            }
            // No tag matched, so the raw object is kept in a FallbackRecord.
            ApptimizeLog.warningForced(logTag, stringTable[14] + value);
            return new FallbackRecord(value, null);
        }
        catch (JSONException e) {
            ApptimizeLog.warningForced(logTag, stringTable[7] + value + " " + e);
            return new FallbackRecord(value, null);
        }
    }

    public static String joinParts(String left, String center, String right) {
        // The null check stops string concatenation from inserting the text null. For example,
        // joinParts(a, null, c) yields ac, while joinParts(a, b, c) yields abc.
        if (center != null) {
            return left + "" + center + "" + right;
        }
        else {
            return left + "" + right;
        }
    }

    public static String swapLeadingToken(String value) {
        String[] split = value.split("", 2);
        // Input that does not split into two parts is logged and returned unchanged.
        if (split.length <= 1) {
            ApptimizeLog.warning(logTag, stringTable[2]);
            return value;
        }
        // The output always starts with the remainder and ends with the head, or part of it,
        // joined by table entries chosen by how the head splits.
        String view = split[0];
        String[] sub = view.split("", 2);
        if (sub.length < 2) {
            return "" + split[1] + stringTable[1] + view;
        }
        // When the first part of the head matches stringTable[5], that part is dropped and only
        // the rest of the head is kept.
        if (sub[0].equals(stringTable[5])) {
            return "" + split[1] + stringTable[3] + sub[1] + "";
        }
        else {
            return "" + split[1] + stringTable[6] + sub[0] + stringTable[4] + sub[1] + "";
        }
    }

    @Override
    public boolean accept(RecordVisitor visitor) {
        // Double dispatch: the visitor's overload for this type runs, and its result is returned
        // unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Records are leaves in the config tree and have no children.
        return Collections.emptyList();
    }

    // Encoded String Table
    private static final String[] stringTable;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[encoded.length];
        // Each character is XORed with one of five masks, chosen by its position modulo five, and
        // each resulting string is interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            table[index] = new String(chars).intern();
        }
        stringTable = table;
    }
}
