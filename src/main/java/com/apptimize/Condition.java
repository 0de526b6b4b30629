/*
 * Parses JSON rule objects into a tree of predicates, writes them back to JSON, and evaluates them
 * to three-valued results: true, false, or null for unknown. fromJson picks a source from
 * whichever source key is present. It maps the operator to a PredicateType through a static table
 * and reads the value field in the shape that type needs: a list of child conditions, a list of
 * scalars, a set of strings, or one scalar. evaluate dispatches on that type. Comparison, list and
 * set predicates resolve the source's current value through the EvaluationScope, compound
 * predicates combine child results, and provider predicates query a PropertyProvider. A second
 * path gathers names from custom-property sources and turns them into URLs by filling placeholders
 * and appending a publishing code.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private and nothing here reassigns a field, so a Condition built by fromJson
 * keeps its source, operator, value and type for its whole life.
 */
public class Condition {
    /**
     * Supplies the left-hand value at evaluation time; it stays null when the JSON named no source
     * key, and comparison, list and set predicates then evaluate to null.
     */
    private ConditionSource source;

    private ConditionOperator operator;

    /**
     * List of clauses, list or set of values, or a single value, depending on the predicate type.
     */
    private Object value;

    /**
     * Derived from the operator by typeOf, never read from JSON; every cast of value elsewhere
     * trusts it, so a value stored in a shape other than the one this type implies would fail with
     * ClassCastException.
     */
    private PredicateType valueType;
    /**
     * Passed to fromJson and handed on to every child condition and to predefined-variable
     * sources.
     */
    private ConfigHolder context;

    private static final String TAG = Condition.class.getSimpleName();

    /**
     * Built once at class initialization, before any other static member is used; code throughout
     * reads JSON keys and log text by index, so moving or removing an entry changes which key or
     * message each caller gets.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    /**
     * Decodes an XOR-encoded string constant.
     */
    private static String decode(String encoded) {
        // Rewrites each character in place by XOR with a key chosen from its position, which means
        // running the result through the same routine restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Keys cycle every five positions, in the order 68, 60, 51, 68, 110; position 7 has 7
            // % 5 = 2, so it uses 51.
            switch (index % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    private Condition(PredicateType type, ConditionSource source, ConditionOperator operator, Object value, ConfigHolder context) {
        this.valueType = type;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Builds one condition, recursing into children for compound operators. The five source keys
     * are checked in a fixed order, so if several are present the last one read wins the source
     * field, but the count check at the end then rejects the object. Parse failures surface as
     * JSONException, except inside a compound list, where each failing child is swallowed.
     */
    public static Condition fromJson(JSONObject json, ConfigHolder context) throws JSONException {
        ConditionSource source = null;
        // optString with a null default yields null when the key is absent, so a source is created
        // only for keys that exist.
        String eventInClause = json.optString(STRINGS[23], null);
        if (eventInClause != null) {
            source = new EventInSource(eventInClause);
        }
        String variableEq = json.optString(STRINGS[18], null);
        if (variableEq != null) {
            source = new VariableSource(variableEq);
        }
        String eventCountGt = json.optString(STRINGS[22], null);
        if (eventCountGt != null) {
            source = new EventCountSource(eventCountGt);
        }
        String predefinedVar = json.optString(STRINGS[20], null);
        if (predefinedVar != null) {
            source = new PredefinedVariableSource(predefinedVar, context);
        }
        String customPropertyVar = json.optString(STRINGS[19], null);
        if (customPropertyVar != null) {
            source = new CustomPropertySource(customPropertyVar);
        }
        // Operator text that parseOperator cannot map, or one missing from the type table, gives
        // type INVALID; such a condition still parses but always evaluates to null.
        ConditionOperator operator = parseOperator(json.optString(STRINGS[16]));
        PredicateType valueType = typeOf(operator);

        Object value = null;
        // Children are parsed recursively. A child that throws is stored as a null placeholder, so
        // the list keeps its length and order and evaluation can treat that slot as unknown.
        if (valueType == PredicateType.COMPOUND) {
            JSONArray list = json.optJSONArray(STRINGS[15]);
            if (list != null) {
                List<Condition> conds = new ArrayList<Condition>();
                for (int i = 0; i != list.length(); i++) {
                    try {
                        conds.add(fromJson(list.getJSONObject(i), context));
                    } catch (Exception e) {
                        conds.add(null);
                    }
                }
                value = Collections.unmodifiableList(conds);
            }
        } else if (valueType == PredicateType.LIST) {
            // Only strings and numbers are kept. JSON null and any other kind, such as objects,
            // arrays or booleans, become null entries, which later make an IN or NOT_IN check
            // unknown unless some other entry matches.
            JSONArray vals = json.optJSONArray(STRINGS[12]);
            if (vals != null) {
                List<Object> values = new ArrayList<Object>();
                for (int i = 0; i != vals.length(); i++) {
                    if (vals.isNull(i)) {
                        values.add(null);
                    } else {
                        Object v = vals.get(i);
                        if (v instanceof String || v instanceof Number) {
                            values.add(vals.get(i));
                        } else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(values);
            }
        } else if (valueType == PredicateType.SET && operator == ConditionOperator.INTERSECTS) {
            JSONArray vals = json.optJSONArray(STRINGS[13]);
            if (vals != null) {
                Set<String> set = new HashSet<String>();
                for (int i = 0; i != vals.length(); i++) {
                    if (vals.isNull(i)) {
                        set.add(null);
                    } else {
                        Object v = vals.get(i);
                        if (v instanceof String) {
                            set.add((String) vals.get(i));
                        } else if (v instanceof Integer || v instanceof Number) {
                            set.add(vals.get(i).toString());
                        } else {
                            set.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        } else if (valueType == PredicateType.COMPARISON || valueType == PredicateType.PROVIDER) {
            if (!json.isNull(STRINGS[21])) {
                value = json.get(STRINGS[17]);
                // A single value must be a string or number; anything else is dropped to null.
                if (!(value instanceof String || value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            ApptimizeLog.debug(TAG, STRINGS[24]);
            // Reached only for type INVALID; the raw value is kept as-is, and evaluate never reads
            // it.
            value = json.opt(STRINGS[11]);
        }

        // Runs after the value is parsed, so a condition naming two sources is rejected even if
        // its value was fine. Inside a compound list, this throw is caught by the parent and the
        // child becomes a null placeholder.
        if (DeviceIds.countNonNull(eventInClause, variableEq, eventCountGt, predefinedVar, customPropertyVar) > 1) {
            throw new JSONException(STRINGS[14]);
        }
        return new Condition(valueType, source, operator, value, context);
    }

    /**
     * Writes the source's own key, the operator name, and the value in the shape its type implies;
     * a null value leaves the value field out. Null child placeholders become JSON null, and
     * fromJson turns those back into null placeholders, because getJSONObject throws on JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        if (source != null) {
            source.writeJson(object);
        }
        object.put(STRINGS[66], operatorName(operator));
        if (value != null) {
            if (valueType == PredicateType.COMPOUND) {
                // Unchecked cast that relies on fromJson storing a List of conditions for
                // COMPOUND.
                List<Condition> list = (List<Condition>) value;
                JSONArray array = new JSONArray();
                for (Condition cond : list) {
                    if (cond != null) {
                        array.put(cond.toJson());
                    } else {
                        array.put(JSONObject.NULL);
                    }
                }
                object.put(STRINGS[64], array);
            } else if (valueType == PredicateType.LIST) {
                List<Object> values = (List<Object>) value;
                JSONArray array = new JSONArray();
                for (Object v : values) {
                    array.put(v);
                }
                object.put(STRINGS[65], array);
            } else if (valueType == PredicateType.SET) {
                // Element order follows HashSet iteration, so the array order need not match the
                // order the set was read in.
                Set<String> set = (Set<String>) value;
                JSONArray array = new JSONArray();
                for (String s : set) {
                    array.put(s);
                }
                object.put(STRINGS[62], array);
            } else {
                object.put(STRINGS[63], value);
            }
        }
        return object;
    }

    /**
     * Serializes in list order; every element must be non-null, since toJson is called on each.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        JSONArray array = new JSONArray();
        for (Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    /**
     * Only comparison and list predicates produce output; other types return null, and
     * toJsonArrayFor drops those. The resolved value comes from resolveValue, so a missing value
     * also fires the source's onValueMissing hook. With no source, put gets null, which org.json
     * treats as leaving the key out.
     */
    public JSONObject toEvaluatedJson(final EvaluationScope options) throws JSONException {
        if (valueType != PredicateType.COMPARISON && valueType != PredicateType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        json.put(STRINGS[42], source != null ? resolveValue(options) : null);
        return json;
    }

    /**
     * Keeps only conditions whose result is exactly TRUE. Both false and unknown count as not
     * matching, and the returned set has no defined order.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, final EvaluationScope options) {
        Set<Condition> filteredConditions = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean predResult = condition.evaluate(options);
            if (predResult != null && predResult) {
                filteredConditions.add(condition);
            }
        }
        return filteredConditions;
    }

    /**
     * Complement of filterMatching, so it holds conditions that evaluated false or unknown;
     * duplicate list entries collapse into one set element.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, final EvaluationScope options) {
        Set<Condition> filteredConditions = new HashSet<Condition>(conditions);
        filteredConditions.removeAll(filterMatching(conditions, options));
        return filteredConditions;
    }

    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, final EvaluationScope options) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject evaluatedJson = condition.toEvaluatedJson(options);
            if (evaluatedJson != null) {
                arr.put(evaluatedJson);
            }
        }
        return arr;
    }

    /**
     * @return True if true, False if false, null if unknown.
     */
    public Boolean evaluate(final EvaluationScope options) {
        if (valueType == PredicateType.INVALID) {
            ApptimizeLog.debug(TAG, STRINGS[47]);
            return null;
        } else if (valueType == PredicateType.COMPARISON || valueType == PredicateType.LIST || valueType == PredicateType.SET) {
            if (source == null) {
                ApptimizeLog.error(TAG, STRINGS[46]);
                return null;
            }

            // Asked before the value is resolved; for strings it switches compareStrings from
            // case-insensitive equality to version-number ordering.
            boolean isOrdinal = source.isOrdinal(options);
            Object value = resolveValue(options);
            if (value == null) {
                return null;
            }
            if (valueType == PredicateType.COMPARISON) {
                return evaluateSingle(value, isOrdinal);
            } else if (valueType == PredicateType.LIST) {
                return evaluateInList(value, isOrdinal);
            } else if (valueType == PredicateType.SET) {
                return evaluateSet(value);
            } else {
                return false;
            }
        } else if (valueType == PredicateType.COMPOUND) {
            return evaluateCompound(options);
        } else if (valueType == PredicateType.PROVIDER) {
            // Provider predicates ignore any source; the stored value names a property in the
            // scope's provider.
            return evaluateWith(options.getPropertyProvider());
        } else {
            ApptimizeLog.error(TAG, STRINGS[48] + valueType);
            return null;
        }
    }

    /**
     * Compares the resolved source value (left) with the stored value (right); the guard throws if
     * it is called on a non-comparison condition.
     */
    private Boolean evaluateSingle(Object value, boolean isOrdinal) {
        if (valueType != PredicateType.COMPARISON) {
            throw new IllegalStateException();
        }
        if (value == null) {
            ApptimizeLog.debug(TAG, STRINGS[40]);
            return null;
        }
        return compareValues(value, operator, this.value, isOrdinal);
    }

    /**
     * Compare two values.
     *
     * @return True if true, False if false, null if unknown.
     */
    private static Boolean compareValues(Object lhs, ConditionOperator operator, Object rhs, boolean isOrdinal) {
        if (lhs == null) {
            return null;
        }
        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.parseDouble((String) rhs);
            } catch (NumberFormatException e) {
                // Will be compared as string
            }
        }
        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.parseDouble((String) lhs);
            } catch (NumberFormatException e) {
                // Will be compared as string
            }
        }
        if (lhs instanceof String) {
            if (rhs == null) {
                ApptimizeLog.warning(TAG, STRINGS[52]);
                return null;
            }
            if (!(rhs instanceof String)) {
                ApptimizeLog.warning(TAG, STRINGS[56] + rhs + STRINGS[61] + rhs.getClass() + STRINGS[58]);
                return null;
            }
            return compareStrings((String) lhs, operator, (String) rhs, isOrdinal);
        } else if (lhs instanceof Number) {
            if (rhs == null) {
                ApptimizeLog.warning(TAG, STRINGS[57]);
                return null;
            }
            if (!(rhs instanceof Number)) {
                ApptimizeLog.warning(TAG, STRINGS[55] + rhs + STRINGS[51] + rhs.getClass() + STRINGS[54]);
                return null;
            }
            return compareNumbers(((Number) lhs).doubleValue(), operator, ((Number) rhs).doubleValue());
        } else if (lhs instanceof Boolean) {
            // IS_TRUE with no stored value returns the boolean source value itself. A Boolean
            // source otherwise needs a String rhs equal to one of two table constants, which stand
            // for true and false; any other rhs gives unknown.
            if (rhs == null && operator == ConditionOperator.IS_TRUE) {
                return (Boolean) lhs;
            }
            if (!(rhs instanceof String)) {
                return null;
            }
            if (rhs.equals(STRINGS[59])) {
                rhs = true;
            } else if (rhs.equals(STRINGS[60])) {
                rhs = false;
            } else {
                ApptimizeLog.warning(TAG, STRINGS[53] + rhs);
                return null;
            }
            return compareBooleans((Boolean) lhs, operator, (Boolean) rhs);
        } else {
            return null;
        }
    }

    /**
     * Compare boolean values using the specified operator.
     *
     * @return True, false, or unknown if the operator can't be evaluated.
     */
    private static Boolean compareBooleans(boolean lhs, ConditionOperator operator, boolean rhs) {
        // Only EQUALS is defined for booleans; every other operator logs and gives unknown.
        ApptimizeLog.verbose(TAG, STRINGS[67] + operatorName(operator) + STRINGS[68] + lhs + STRINGS[69] + rhs);
        if (operator == ConditionOperator.EQUALS) {
            return lhs == rhs;
        } else {
            ApptimizeLog.warning(TAG, STRINGS[70] + operator);
            return null;
        }
    }

    /**
     * Compare numeric values using the specified operator.
     *
     * @return True, false, or unknown if the operator can't be evaluated.
     */
    private static Boolean compareNumbers(double lhs, ConditionOperator operator, double rhs) {
        // Compares with a tolerance of 1e-8 so rounding noise does not flip results. For lhs
        // 0.30000000000000004 and rhs 0.3 the difference is about 5.6e-17, so EQUALS,
        // GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL are true and GREATER_THAN is false. If
        // either side is NaN, every comparison here returns false.
        ApptimizeLog.verbose(TAG, STRINGS[26] + operatorName(operator) + STRINGS[27] + lhs + STRINGS[25] + rhs);
        final double epsilon = 1e-8;
        double diff = lhs - rhs;
        if (operator == ConditionOperator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == ConditionOperator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == ConditionOperator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == ConditionOperator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        } else if (operator == ConditionOperator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == ConditionOperator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        } else {
            return null;
        }
    }

    /**
     * Compare string values using the specified operator.
     *
     * @return True, false, or unknown if the operator can't be evaluated.
     */
    private static Boolean compareStrings(String lhs, ConditionOperator operator, String rhs, boolean isOrdinal) {
        // MATCHES and NOT_MATCHES apply a regex whatever the ordinal flag. A non-ordinal source
        // supports only case-insensitive EQUALS and NOT_EQUALS, with other operators giving
        // unknown. An ordinal source compares both strings as version numbers through
        // compareVersions.
        ApptimizeLog.verbose(TAG, STRINGS[34] + operatorName(operator) + STRINGS[35] + lhs + STRINGS[32] + rhs);

        if (operator == ConditionOperator.MATCHES) {
            return matchesRegex(lhs, rhs);
        } else if (operator == ConditionOperator.NOT_MATCHES) {
            Boolean matches = matchesRegex(lhs, rhs);
            if (matches == null) {
                return null;
            }
            return !matches;
        }
        if (!isOrdinal) {
            if (operator == ConditionOperator.EQUALS) {
                // toLowerCase uses the default locale, so "ABC" equals "abc".
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            } else if (operator == ConditionOperator.NOT_EQUALS) {
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            } else {
                return null;
            }
        }
        Boolean result = null;
        try {
            if (operator == ConditionOperator.EQUALS) {
                result = compareVersions(lhs, rhs) == 0;
            } else if (operator == ConditionOperator.NOT_EQUALS) {
                result = compareVersions(lhs, rhs) != 0;
            } else if (operator == ConditionOperator.GREATER_THAN) {
                result = compareVersions(lhs, rhs) > 0;
            } else if (operator == ConditionOperator.GREATER_THAN_OR_EQUAL) {
                result = compareVersions(lhs, rhs) >= 0;
            } else if (operator == ConditionOperator.LESS_THAN) {
                result = compareVersions(lhs, rhs) < 0;
            } else if (operator == ConditionOperator.LESS_THAN_OR_EQUAL) {
                result = compareVersions(lhs, rhs) <= 0;
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            ApptimizeLog.error(TAG, STRINGS[33], e);
            result = null;
        }
        return result;
    }

    /**
     * matches() requires the whole left string to fit the pattern, not just part of it, and case
     * is ignored. An invalid pattern gives unknown, so NOT_MATCHES is unknown too. The pattern is
     * compiled again on every call.
     */
    private static Boolean matchesRegex(String lhs, String rhs) {
        try {
            Pattern pattern = Pattern.compile(rhs, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(lhs);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLog.info(TAG, STRINGS[31] + rhs);
            return null;
        }
    }

    /**
     * Walks compound children depth-first, skipping null placeholders, and adds each non-empty
     * name a leaf resolves. Any exception from a leaf, such as a missing variable, aborts the
     * whole walk.
     */
    private void collectVariableNames(Set<String> names, EvaluationScope context)
            throws MissingVariableException, MalformedURLException, UnsupportedEncodingException {
        if (value != null && valueType == PredicateType.COMPOUND) {
            for (Condition cond : (List<Condition>) value) {
                if (cond != null) cond.collectVariableNames(names, context);
            }
        } else {
            String resolvedName = resolveName(context);
            if (resolvedName != null && !"".equals(resolvedName)) {
                names.add(resolvedName);
            }
        }
    }

    /**
     * Only custom-property sources have a name. Their unique id is looked up in the split test's
     * variable-name map, and an absent id or name throws MissingVariableException. The found name
     * is then expanded into a URL, which is null when a placeholder has no value.
     */
    private String resolveName(EvaluationScope context)
            throws MissingVariableException, MalformedURLException, UnsupportedEncodingException {
        if (!(source instanceof CustomPropertySource)) {
            return null;
        }
        String splitTestVariableName = null;
        String splitTestVariableUniqueId = CustomPropertySource.uniqueIdOf((CustomPropertySource) source);
        if (splitTestVariableUniqueId != null) {
            splitTestVariableName = (String) context.getSplitTest().getVariableNames().get(splitTestVariableUniqueId);
        }
        if (splitTestVariableName == null) {
            throw new MissingVariableException(STRINGS[41]);
        }
        return buildUrl(splitTestVariableName, context.getPlaceholderValues(), context.getPublishingCode());
    }

    /**
     * Replaces placeholders in the input string with the given values and appends the
     * publishing code as a query parameter.
     *
     * @param inputString        The input string
     * @param valuesMap A map containing values with their associated keys for replacement
     * @return The modified string if successful, and null otherwise
     */
    public static String buildUrl(String inputString, Map<String, Object> valuesMap, int publishingCode)
            throws MalformedURLException, UnsupportedEncodingException {
        String ret = substitutePlaceholders(inputString, valuesMap);
        if (ret == null) {
            return null;
        }
        URL url = new URL(ret);
        return appendQuery(url, STRINGS[8], Integer.toString(publishingCode)).toString();
    }

    /**
     * Helper method that substitutes placeholders in the input string with the associated key-values.
     *
     * @param inputString   The input string
     * @param keyValuesMap The map containing the values to aid in substitution
     * @return The string with the modifications made, or null if a value is missing
     */
    static String substitutePlaceholders(final String inputString, final Map<String, Object> keyValuesMap)
            throws UnsupportedEncodingException {
        // Group 1 of each pattern match is the key. Its value is converted with toString and
        // URL-encoded before it replaces the placeholder. One missing key makes the whole result
        // null, even if earlier placeholders were already filled.
        String returnedString = inputString;
        final Pattern pattern = Pattern.compile(STRINGS[1]);
        Matcher matcher = pattern.matcher(returnedString);

        while (matcher.find()) {
            final String keyFound = matcher.group(1);
            final Object valueForKey = keyValuesMap.get(keyFound);
            if (valueForKey == null) {
                return null;
            }
            // encode value
            String encodedValueForKey = URLEncoder.encode(valueForKey.toString(), STRINGS[0]);
            // replace the same
            returnedString = matcher.replaceFirst(encodedValueForKey);
            // start() returns the index of the start of the matched text.
            int newPos = matcher.start(0) + encodedValueForKey.length();
            // The matcher is rebuilt over the new string with its region starting just past the
            // inserted text. A placeholder at index 10 replaced by a 5-character encoded value
            // resumes the search at 15.
            matcher = pattern.matcher(returnedString);
            matcher.region(newPos, returnedString.length());
        }

        return returnedString;
    }

    /**
     * Name and value are URL-encoded with encodings from the constant table, joined onto the URL's
     * full text, and parsed again as a new URL; the input URL is left unchanged.
     */
    static URL appendQuery(URL url, String name, String value)
            throws MalformedURLException, UnsupportedEncodingException {
        String query = url.getQuery();
        String append = "";
        if (query == null || query.length() == 0) {
            append = "";
        } else {
            append = "";
        }
        append += URLEncoder.encode(name.toString(), STRINGS[50]) + "" +
                URLEncoder.encode(value.toString(), STRINGS[49]);
        return new URL(url.toString() + append);
    }

    /**
     * Entry point for collecting names. The set removes duplicates when several clauses resolve to
     * the same URL.
     */
    public Set<String> collectVariables(final EvaluationScope options)
            throws MissingVariableException, MalformedURLException, UnsupportedEncodingException {
        Set<String> names = new HashSet<String>();
        collectVariableNames(names, options);
        return names;
    }

    /**
     * Compiled once; compareVersions parses every run this pattern finds with Integer.parseInt, so
     * each match has to be integer text.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Compare two version strings number by number.
     *
     * @return 1 if v1 is after v2; 0 if v1 is equal to v2; -1 if v2 is after v1
     */
    static int compareVersions(String v1, String v2) {
        Matcher matcher1 = versionPattern.matcher(v1);
        Matcher matcher2 = versionPattern.matcher(v2);

        boolean found1 = true, found2 = true;

        // Keeps going while either side still has runs and stops only after both fail in the same
        // pass.
        while (found1 || found2) {
            int number1 = 0;
            found1 = matcher1.find();
            if (found1) {
                number1 = Integer.parseInt(matcher1.group());
            }
            int number2 = 0;
            found2 = matcher2.find();
            if (found2) {
                number2 = Integer.parseInt(matcher2.group());
            }
            if (number1 < number2) {
                return -1;
            }
            if (number1 > number2) {
                return 1;
            }
        }
        return 0;
    }

    public static int loopGuard;

    /**
     * Tests list membership in two steps for each entry: plain equals first, then the same loose
     * equality compareValues uses. A resolved "ABC" against entry "abc" fails equals, but matches
     * case-insensitively, so IN is true and NOT_IN false. A null entry marks the result unknown
     * and the scan continues, so any real match still wins. An empty list gives false for IN and
     * true for NOT_IN.
     */
    private Boolean evaluateInList(Object value, boolean isOrdinal) {
        if (valueType != PredicateType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List<Object> inSet = (List<Object>) this.value;
        if (value == null) {
            ApptimizeLog.debug(TAG, STRINGS[79]);
            return null;
        }
        ApptimizeLog.verbose(TAG, STRINGS[77] + operatorName(operator) + STRINGS[73] + value + STRINGS[75] + inSet);
        Boolean result = Boolean.FALSE;
        for (Object rule : inSet) {
            if (rule == null) {
                result = null;
                ApptimizeLog.verbose(TAG, STRINGS[74] + value + STRINGS[76]);
                continue;
            }
            if (value.equals(rule)) {
                result = Boolean.TRUE;
                ApptimizeLog.verbose(TAG, STRINGS[78] + value + STRINGS[80] + rule);
                break;
            }
            Boolean compareOne = compareValues(value, ConditionOperator.EQUALS, rule, isOrdinal);
            if (compareOne == null) {
                result = null;
            } else if (compareOne) {
                result = Boolean.TRUE;
                break;
            }
        }
        if (result == null) {
            return null;
        }
        if (operator == ConditionOperator.NOT_IN) {
            // Unknown stays unknown under NOT_IN, since the null check above returns first.
            return !result;
        } else if (operator == ConditionOperator.IN) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * True when the stored set and the resolved set share at least one element. Rules {"a","b"}
     * against {"b","c"} intersect in {"b"}, so the result is true. An empty rule set is always
     * false. The source must return a Set of strings, or the cast fails. Null entries match each
     * other, since HashSet holds null.
     */
    private Boolean evaluateSet(Object value) {
        if (valueType != PredicateType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        Set<String> ruleSet = (Set<String>) this.value;
        if (value == null) {
            ApptimizeLog.debug(TAG, STRINGS[39]);
            return null;
        }
        ApptimizeLog.verbose(TAG, STRINGS[38] + operatorName(operator) + STRINGS[37] + value + STRINGS[36] + ruleSet);
        Set<String> actual = (Set<String>) value;

        boolean result = true;
        Set<String> intersection = new HashSet<String>();
        intersection.addAll(ruleSet);
        intersection.retainAll(actual);
        result &= !intersection.isEmpty();
        return result;
    }

    /**
     * Combines child results with three-valued logic, and an empty clause list is unknown. AND
     * scans left to right: any false wins at once, and otherwise any null child or null result
     * makes it unknown. For [true, null, false] the result is false, and for [true, null] it is
     * unknown. OR mirrors this with true winning.
     */
    private Boolean evaluateCompound(final EvaluationScope options) {
        if (valueType != PredicateType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Condition> clauses = (List<Condition>) value;
        if (clauses.size() < 1) {
            ApptimizeLog.info(TAG, STRINGS[7]);
            return null;
        }

        if (operator == ConditionOperator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition cond : clauses) {
                if (cond == null) {
                    result = null;
                    continue;
                }
                Boolean clauseResult = cond.evaluate(options);
                if (clauseResult == null) {
                    result = null;
                    continue;
                }
                if (!clauseResult) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            return result;
        } else if (operator == ConditionOperator.OR) {
            Boolean result = Boolean.FALSE;
            for (Condition cond : clauses) {
                if (cond == null) {
                    result = null;
                    continue;
                }
                Boolean clauseResult = cond.evaluate(options);
                if (clauseResult == null) {
                    result = null;
                    continue;
                }
                if (clauseResult) {
                    result = Boolean.TRUE;
                    break;
                }
            }
            return result;
        } else if (operator == ConditionOperator.NOT) {
            // NOT needs exactly one clause and maps unknown to unknown.
            if (clauses.size() == 1) {
                Condition cond = clauses.get(0);
                if (cond == null) {
                    return null;
                }
                Boolean clauseResult = cond.evaluate(options);
                if (clauseResult == null) {
                    return null;
                }
                return !clauseResult;
            } else {
                ApptimizeLog.error(TAG, STRINGS[4]);
                return null;
            }
        } else if (operator == ConditionOperator.IS_UNKNOWN || operator == ConditionOperator.IS_KNOWN) {
            // IS_UNKNOWN and IS_KNOWN need exactly one clause and, given one, never return null. A
            // child that failed to parse counts as unknown, the same as a child that evaluates to
            // null.
            if (clauses.size() == 1) {
                Condition cond = clauses.get(0);
                if (cond == null) {
                    return operator == ConditionOperator.IS_UNKNOWN;
                } else {
                    Boolean clauseResult = cond.evaluate(options);
                    if (clauseResult == null) {
                        return operator == ConditionOperator.IS_UNKNOWN;
                    }
                    return operator != ConditionOperator.IS_UNKNOWN;
                }
            } else {
                ApptimizeLog.error(TAG, STRINGS[6] + operatorName(operator) + STRINGS[5]);
                return null;
            }
        }
        return null;
    }

    private Boolean evaluateWith(PropertyProvider lookup) {
        // The stored value is a property name. Null checks and key checks consult the provider.
        // The operator-validity checks instead test whether that stored string parses as an
        // operator name, without touching the provider.
        if (value != null && value instanceof String) {
            if (operator == ConditionOperator.IS_NULL) {
                return (lookupValue((String) value, lookup) == null);
            } else if (operator == ConditionOperator.IS_NOT_NULL) {
                return (lookupValue((String) value, lookup) != null);
            } else if (operator == ConditionOperator.HAS_KEY) {
                return hasKey((String) value, lookup);
            } else if (operator == ConditionOperator.LACKS_KEY) {
                return !hasKey((String) value, lookup);
            } else if (operator == ConditionOperator.IS_VALID_OPERATOR) {
                return (parseOperator((String) value) != ConditionOperator.INVALID);
            } else if (operator == ConditionOperator.IS_INVALID_OPERATOR) {
                return (parseOperator((String) value) == ConditionOperator.INVALID);
            } else {
                ApptimizeLog.warning(TAG, STRINGS[9] + operatorName(operator));
                return null;
            }
        } else {
            // With no usable name there is nothing to look up, so each operator returns fixed
            // answers: treated as null, key absent, operator invalid.
            if (operator == ConditionOperator.IS_NULL) {
                return Boolean.TRUE;
            } else if (operator == ConditionOperator.IS_NOT_NULL) {
                return Boolean.FALSE;
            } else if (operator == ConditionOperator.HAS_KEY) {
                return Boolean.FALSE;
            } else if (operator == ConditionOperator.LACKS_KEY) {
                return Boolean.TRUE;
            } else if (operator == ConditionOperator.IS_VALID_OPERATOR) {
                return Boolean.FALSE;
            } else if (operator == ConditionOperator.IS_INVALID_OPERATOR) {
                return Boolean.TRUE;
            } else {
                ApptimizeLog.warning(TAG, STRINGS[10] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Each call that resolves null fires the source's onValueMissing hook, so evaluate and
     * toEvaluatedJson on the same condition can each fire it. Callers must ensure the source is
     * non-null, since it is dereferenced here without a check.
     */
    private Object resolveValue(EvaluationScope options) {
        if (valueType == PredicateType.COMPARISON || valueType == PredicateType.LIST || valueType == PredicateType.SET) {
            Object sourceValue = source.resolve(options);
            if (sourceValue == null) {
                source.onValueMissing();
            }
            return sourceValue;
        } else {
            throw new IllegalStateException(STRINGS[45]);
        }
    }

    /**
     * The key is checked before get, so absent keys never reach the provider. A provider
     * RuntimeException is logged and turned into null. Callers therefore see the same null for a
     * missing key, a stored null and a failing lookup.
     */
    private static Object lookupValue(String name, PropertyProvider properties) {
        if (!hasKey(name, properties)) {
            return null;
        }
        try {
            Object value = properties.get(name);
            if (value == null) {
                ApptimizeLog.info(TAG, STRINGS[30] + name);
            }
            return value;
        } catch (RuntimeException e) {
            ApptimizeLog.error(TAG, STRINGS[29] + name, e);
            // Send null
        }
        ApptimizeLog.info(TAG, STRINGS[28] + name);
        return null;
    }

    private static boolean hasKey(String name, PropertyProvider properties) {
        boolean found = properties.containsKey(name);
        if (!found) {
            ApptimizeLog.info(TAG, STRINGS[71] + name + STRINGS[72]);
        }
        return found;
    }

    static ConditionOperator parseOperator(String name) {
        ConditionOperator operator = ConditionOperator.fromString(name);
        if (operator == ConditionOperator.INVALID) {
            ApptimizeLog.error(TAG, STRINGS[81] + name + STRINGS[82]);
        }
        return operator;
    }

    /**
     * An INVALID operator still yields its toString text, with a warning logged.
     */
    static String operatorName(ConditionOperator operator) {
        if (operator == ConditionOperator.INVALID) {
            ApptimizeLog.warning(TAG, STRINGS[43] + operator + STRINGS[44]);
        }
        return operator.toString();
    }

    /**
     * Operators absent from the table, INVALID included, map to INVALID, and conditions of that
     * type always evaluate to null.
     */
    static PredicateType typeOf(ConditionOperator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        ApptimizeLog.warning(TAG, STRINGS[3] + operator + STRINGS[2]);
        return PredicateType.INVALID;
    }

    /**
     * Filled once in the static block below and only read afterwards; this table is the only place
     * an operator gets its predicate type.
     */
    private static final Map<ConditionOperator, PredicateType> operatorTypes;

    static {
        operatorTypes = new HashMap<ConditionOperator, PredicateType>();

        // Comparable operators
        operatorTypes.put(ConditionOperator.EQUALS, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.NOT_EQUALS, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.MATCHES, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.NOT_MATCHES, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.GREATER_THAN, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.GREATER_THAN_OR_EQUAL, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.LESS_THAN, PredicateType.COMPARISON);
        operatorTypes.put(ConditionOperator.LESS_THAN_OR_EQUAL, PredicateType.COMPARISON);
        // IS_TRUE is read like any single comparison value; it only yields a result for a Boolean
        // source value, through the Boolean branch of compareValues.
        operatorTypes.put(ConditionOperator.IS_TRUE, PredicateType.COMPARISON);

        // Set operators
        operatorTypes.put(ConditionOperator.IN, PredicateType.LIST);
        operatorTypes.put(ConditionOperator.NOT_IN, PredicateType.LIST);
        // INTERSECTS is the only operator with type SET, which matches fromJson building a string
        // set only for it.
        operatorTypes.put(ConditionOperator.INTERSECTS, PredicateType.SET);

        // Compound operators
        operatorTypes.put(ConditionOperator.AND, PredicateType.COMPOUND);
        operatorTypes.put(ConditionOperator.OR, PredicateType.COMPOUND);
        operatorTypes.put(ConditionOperator.NOT, PredicateType.COMPOUND);
        operatorTypes.put(ConditionOperator.IS_UNKNOWN, PredicateType.COMPOUND);
        // These wrap exactly one child condition instead of reading a source.
        operatorTypes.put(ConditionOperator.IS_KNOWN, PredicateType.COMPOUND);

        // Provider operators
        operatorTypes.put(ConditionOperator.IS_NULL, PredicateType.PROVIDER);
        operatorTypes.put(ConditionOperator.IS_NOT_NULL, PredicateType.PROVIDER);
        operatorTypes.put(ConditionOperator.HAS_KEY, PredicateType.PROVIDER);
        operatorTypes.put(ConditionOperator.LACKS_KEY, PredicateType.PROVIDER);
        operatorTypes.put(ConditionOperator.IS_VALID_OPERATOR, PredicateType.PROVIDER);
        // These take a property name from value and never read a source.
        operatorTypes.put(ConditionOperator.IS_INVALID_OPERATOR, PredicateType.PROVIDER);
    }

}
