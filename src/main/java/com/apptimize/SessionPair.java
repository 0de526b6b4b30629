/*
 * Binds a VariantRecord to a MetricsAccumulator, neither of which may be null, and builds such
 * pairs from a fresh accumulator, from an updated record that keeps the old accumulator, or from
 * JSON. commit() checks whether the record's children are all EventRecords and resets the
 * accumulator if so, otherwise increments it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionPair {
    public final VariantRecord primary;
    public final MetricsAccumulator secondary;
    private static final String[] messages;

    // Decodes the XOR-obfuscated messages.
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 93;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        messages = decoded;
    }

    public SessionPair(VariantRecord primary, MetricsAccumulator secondary) {
        this.primary = primary;
        this.secondary = secondary;
        // Checked after assignment, but throwing still means no pair with a null half ever reaches
        // a caller.
        if (primary == null || secondary == null) {
            throw new NullPointerException();
        }
    }

    public static SessionPair of(VariantRecord primary) {
        return new SessionPair(primary, MetricsAccumulator.create());
    }

    public static SessionPair derive(VariantRecord updated, SessionPair pair) {
        // Only a record with the same id may take over the accumulator; a null updated fails here
        // with NullPointerException, while pair.primary is non-null by construction.
        if (!updated.getId().equals(pair.primary.getId())) {
            throw new IllegalStateException(messages[2]);
        }
        return new SessionPair(updated, pair.secondary);
    }

    public static SessionPair fromJson(JSONObject json, ConfigHolder environment) throws JSONException {
        // getJSONObject throws JSONException when a key is missing or not an object, so either
        // half being absent aborts the parse.
        final MetricsAccumulator secondary = MetricsAccumulator.fromJson(json.getJSONObject(messages[1]));
        final VariantRecord primary = VariantRecord.fromJson(json.getJSONObject(messages[0]), environment);

        return new SessionPair(primary, secondary);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(messages[4], primary.toJson());
        json.put(messages[3], secondary.toJson());
        return json;
    }

    void commit() {
        int flag = Flags.breakFlag;
        boolean layered = true;
        // With breakFlag zero every child is checked; an empty child list leaves layered true, so
        // a record with no children resets the accumulator.
        for (ConfigNode record : primary.getChildren()) {
            if (!(record instanceof EventRecord)) {
                layered = false;
            }
            if (flag != 0) {
                break;
            }
        }
        if (layered) {
            secondary.reset();
            if (flag == 0) {
                return;
            }
        }
        secondary.increment();
    }

}
