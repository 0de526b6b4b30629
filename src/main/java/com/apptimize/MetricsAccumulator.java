package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds a map of metrics
 */
public class MetricsAccumulator {

    private final HashMap<String, Double> values;
    private long count;

    private static final String logTag = MetricsAccumulator.class.getSimpleName();

    private MetricsAccumulator() {
        this.values = new HashMap<>();
        this.count = 0;
    }

    /**
     * Create a new MetricsAccumulator
     * @return the newly created MetricsAccumulator
     */
    public static MetricsAccumulator create() {
        return new MetricsAccumulator();
    }

    public static MetricsAccumulator fromJson(JSONObject json) throws JSONException
    {
        final MetricsAccumulator ret = new MetricsAccumulator();

        ret.count = json.getLong(strings[3]);

        final JSONObject jsonValues = json.getJSONObject(strings[2]);

        final Iterator it = jsonValues.keys();
        while (it.hasNext()) {
            final String key = (String) it.next();
            ret.values.put(key, jsonValues.getDouble(key));
        }

        return ret;
    }

    public synchronized JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        json.put(strings[1], new JSONObject(values));
        json.put(strings[0], count);
        return json;
    }

    /**
     * Increments count of this metrics accumulator
     */
    synchronized void increment() {
        this.count++;
    }

    synchronized void reset()
    {
        this.count = 1;
    }

    /**
     * Add to this metric value
     * @param name the name of the metric
     * @param value add value to this metric
     */
    synchronized void add(String name, double value) {
        if (count == 0) {
            ApptimizeLog.debugForced(logTag, strings[5]);
            return;
        }

        ApptimizeLog.verboseForced(logTag, strings[4]);

        Double current = values.get(name);

        if (current == null) {
            this.values.put(name, value);
            return;
        }

        this.values.put(name, current + value);
    }

    /**
     * Set the value of this metric
     * @param name the name of the metric
     * @param value value to set this metric
     */
    synchronized void set(String name, double value) {
        if (count == 0) {
            ApptimizeLog.debugForced(logTag, strings[6]);
            return;
        }

        ApptimizeLog.verboseForced(logTag, strings[7]);

        this.values.put(name, value);
    }

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
