/*
 * Holds a bucketing configuration parsed from JSON, made of an ordered list of salt steps,
 * required and exclusion conditions, and child app configs, and turns a label or prefix into a
 * numeric bucket. bucket runs the salt steps through hashChain, where each step's inner hash is
 * fed into an outer digest, then reads a 30-bit value from the end of the outer hash. The
 * conditions and children are exposed to visitors through the item-list and config-node
 * interfaces, and toJson writes the same parts back out.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashBucketConfig implements ItemListSource, ConfigNode {
    private final List<SaltStep> rules;
    private final RequiredConditions settings;
    private final ExclusionConditions targeting;
    private final List<AppConfig> experiments;
    private final List<ConfigNode> experimentsCopy;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };

    private HashBucketConfig(List<SaltStep> rules, RequiredConditions settings, ExclusionConditions targeting,
            List<AppConfig> experiments) {
        // Both lists are wrapped read-only; experimentsCopy widens the element type to ConfigNode
        // so getChildren can return it without a cast.
        this.rules = Collections.unmodifiableList(rules);
        this.settings = settings;
        this.targeting = targeting;
        this.experiments = Collections.unmodifiableList(experiments);
        this.experimentsCopy = Collections.unmodifiableList(new ArrayList<ConfigNode>(
                experiments));
    }

    // Unmasks a string stored XOR-ed with a repeating five-value key
    private static String decode(String masked) {
        int[] key = {75, 68, 37, 43, 86};
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public static HashBucketConfig fromJson(JSONObject json, ConfigHolder env) throws JSONException {

        // rules
        List<SaltStep> rules = new ArrayList<>();
        // A missing rules array leaves the list empty, which later makes bucket return null; an
        // element that is not an object makes getJSONObject throw.
        JSONArray rulesArray = json.optJSONArray(STRINGS[0]);
        if (rulesArray != null) {
            for (int i = 0; i < rulesArray.length(); i++) {
                rules.add(SaltStep.fromJson(rulesArray.getJSONObject(i)));
            }
        }

        // settings
        RequiredConditions settings = RequiredConditions.fromJson(json, env);

        ExclusionConditions targeting = ExclusionConditions.fromJson(json, env);

        // experiments
        List<AppConfig> experiments = new ArrayList<>();
        JSONArray experimentsArray = json.optJSONArray(STRINGS[1]);
        if (experimentsArray != null) {
            for (int i = 0; i < experimentsArray.length(); i++) {
                experiments.add(AppConfig.fromJson(experimentsArray.getJSONObject(i), env));
            }
        }

        return new HashBucketConfig(rules, settings, targeting, experiments);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Empty rule and experiment lists are left out of the output rather than written as empty
        // arrays.
        if (!rules.isEmpty()) {
            JSONArray rulesArray = new JSONArray();
            for (SaltStep rule : rules) {
                rulesArray.put(rule.toJson());
            }
            json.put(STRINGS[20], rulesArray);
        }

        // settings
        settings.writeTo(json);

        targeting.writeTo(json);

        if (!experiments.isEmpty()) {
            JSONArray experimentsArray = new JSONArray();
            for (AppConfig experiment : experiments) {
                experimentsArray.put(experiment.toJson());
            }
            json.put(STRINGS[19], experimentsArray);
        }
        return json;
    }

    private static final String TAG = HashBucketConfig.class.getSimpleName();

    /**
     * Returns null instead of throwing: when there are no rules, or when any hashing, encoding,
     * hex or rule error is caught and logged.
     */
    public Integer bucket(String label, String prefix) {
        try {
            if (rules.isEmpty()) {
                ApptimizeLog.debugForced(TAG, STRINGS[12]);
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance(STRINGS[10]);
            String hashedString;
            // With a prefix, label steps salt with the prefix bytes; without one, the label itself
            // must be even-length hex and its decoded bytes become the salt.
            if (prefix != null) {
                hashedString = hashChain(STRINGS[7], prefix
                        .getBytes(STRINGS[16]), digest);
            } else {
                hashedString = hashChain(label, hexToBytes(label), digest);
            }
            // The outer digest now holds one inner hash per rule, in rule order, so reordering the
            // rules changes every bucket.
            byte[] hash = digest.digest();

            // take last 4 bytes, big-end, 30bits of that
            int low32Bits = hash.length - 1 - 3;
            // The start index is length minus four, e.g. 28 for a 32-byte digest. Example: final
            // bytes C1 02 03 04 give 0xC1020304, and the mask clears the top two bits to
            // 0x01020304 = 16909060, so buckets range from 0 to 1073741823.
            int assignedBucket = ((hash[low32Bits + 3] & 0xff) << 0
                    | (hash[low32Bits + 2] & 0xff) << 8 | (hash[low32Bits + 1] & 0xff) << 16 | (hash[low32Bits + 0] & 0xff) << 24)
                    & 0x3fffffff;
            ApptimizeLog.debugForced(TAG, STRINGS[11] + hashedString
                    + STRINGS[9] + assignedBucket);
            return assignedBucket;
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLog.error(TAG, STRINGS[13], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.error(TAG, STRINGS[15], e);
        } catch (IllegalArgumentException e) {
            ApptimizeLog.debugForced(TAG, STRINGS[14] + e.getMessage());
        } catch (UnsupportedRuleException e) {
            ApptimizeLog.debugForced(TAG, STRINGS[8] + e.getMessage());
        }
        return null;
    }

    private String hashChain(String hashLabel, byte[] customerSalt, MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, UnsupportedRuleException {
        // hashedString only records which salts were used, for the debug log in bucket; it does
        // not affect the hash.
        String hashedString = "";
        MessageDigest innerDigest = MessageDigest.getInstance(STRINGS[5]);
        // rules
        for (SaltStep rule : rules) {
            if (rule instanceof FixedSaltStep) {
                String salt = ((FixedSaltStep) rule).getValue();
                innerDigest.update(salt.getBytes(STRINGS[2]));
                // digest() on the inner instance resets it, so each step's inner hash covers only
                // that step's bytes.
                digest.update(innerDigest.digest());
                hashedString += salt + STRINGS[6];
            } else if (rule instanceof LabelSaltStep) {
                innerDigest.update(customerSalt);
                digest.update(innerDigest.digest());
                hashedString += hashLabel + STRINGS[3];
            } else {
                // Any other step type aborts the whole chain; bucket catches this and returns
                // null.
                throw new UnsupportedRuleException(STRINGS[4] + rule);
            }
        }
        return hashedString;
    }

    private static byte[] hexToBytes(String hex) {
        hex = hex.replace("", "");
        int len = hex.length();
        // Example: "0aFf" becomes {0x0a, (byte) 0xff}; an odd length or a non-hex character throws
        // IllegalArgumentException, which bucket turns into null.
        if (len % 2 != 0) {
            throw new IllegalArgumentException(STRINGS[17] + hex);
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int hi = hexDigit(hex.charAt(i));
            int lo = hexDigit(hex.charAt(i + 1));
            if (hi == -1 || lo == -1) {
                throw new IllegalArgumentException(STRINGS[18] + hex);
            }
            data[i / 2] = (byte) (hi * 16 + lo);
        }
        return data;
    }

    private static int hexDigit(char c) {
        // Character.digit returns -1 for a non-hex character, which hexToBytes checks for; upper
        // and lower case digits are both accepted.
        return Character.digit(c, 16);
    }

    @Override
    public List<Condition> getPrimaryItems() {
        // Primary items are the required conditions and secondary items the exclusion conditions.
        return settings.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return targeting.getConditions();
    }

    @Override
    public boolean accept(RecordVisitor visitor) {
        // Double dispatch: the visitor's overload for this type decides the result.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return experimentsCopy;
    }

}
