/*
 * Parses targeted experiment values from JSON and keeps only those whose group targets this
 * device. Key names and the log format live in STRINGS, which a static initializer fills by
 * decoding each encoded literal with a position-keyed XOR. listFromJson builds each value through
 * fromJson and filters with isValid, which compares the group's target id against
 * DeviceIds.getCurrentId.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetedExperimentValue {
    private static final String TAG = TargetedExperimentValue.class.getSimpleName();

    /**
     * Indexes as the methods below use them: 0 is the log format for a skipped value, 1 the name
     * key, 2 the group key and 3 the value key.
     */
    private static final String[] STRINGS = new String[4];

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] encoded = { "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            // The key cycles with period 5 by position; for example position 7 gives 7 % 5 = 2 and
            // so key 64. XOR with the same key restores the input, so one routine serves both
            // directions.
            switch (pos % 5) {
                case 0: key = 100; break;
                case 1: key = 70; break;
                case 2: key = 64; break;
                case 3: key = 101; break;
                default: key = 85; break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // intern makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public final ExperimentGroup group;

    public final String name;
    public final String value;

    public static int sequence = 0;

    private TargetedExperimentValue(ExperimentGroup group, String name, String value) {
        this.group = group;
        this.name = name;
        this.value = value;
    }

    public static TargetedExperimentValue fromJson(JSONObject json) throws JSONException {
        return new TargetedExperimentValue(
            ExperimentGroup.fromJson(json.getJSONObject(STRINGS[2])),
            json.getString(STRINGS[1]),
            json.getString(STRINGS[3])
        );
    }

    public static List<TargetedExperimentValue> listFromJson(JSONArray json) throws JSONException {
        List<TargetedExperimentValue> configs = new ArrayList<TargetedExperimentValue>();

        // Add only valid variables.
        for (int i = 0; i < json.length(); i++) {
          TargetedExperimentValue config = fromJson(json.getJSONObject(i));
            // Values for other devices are left out of the result, with isValid logging each one,
            // but a parsing error in any entry still aborts the whole list.
            if (config.isValid()) {
                configs.add(config);
            }
        }

        return configs;
    }

    public boolean isValid() {
        // Compares against the id at call time, so a value that is valid now can become invalid
        // after the device id changes.
        if (!group.targetId.equals(DeviceIds.getCurrentId())) {
            ApptimizeLog.debugForced(TAG, String.format(STRINGS[0], DeviceIds.getCurrentId(), group.targetId));
            return false;
        } else {
            return true;
        }
    }
}
