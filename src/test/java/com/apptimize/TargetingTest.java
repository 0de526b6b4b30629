/*
 * Tests how targeting conditions are evaluated and how hash buckets are computed. Conditions are
 * built through Condition's private constructor by reflection, with the predicate type taken from
 * Condition.typeOf. Every test evaluates them against one EvaluationScope built from the maps held
 * in the fields. Evaluation has three results: true, false, or null for unknown. The tests follow
 * how unknown spreads through comparisons, list checks, compound operators, export and the event
 * runner's filtering passes. A log monitor installed before each test records level, message and
 * throwable for the bucket test, and after each test logging is switched off and the monitor
 * removed.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Targeting conditions and hash buckets. With the hidden keys Condition.fromJson can only build an INVALID
 * condition (or refuse), so the operator families are built the way fromJson builds them: its operator's
 * type, its source and its value through the one constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * The tests fill these maps after scope is built and expect scope to see those entries when it
     * evaluates.
     */
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, Set<String>> attributes = new HashMap<>();
    private final Map<String, Object> variableNames = new HashMap<>();
    private final PrefixedPropertyMap properties = new PrefixedPropertyMap();
    private final EvaluationScope scope =
            new EvaluationScope(properties, variables, attributes, variableNames, new HashMap<String, Object>(), 3);
    /**
     * Each entry holds the level, the message and the throwable that the monitor received.
     */
    private final List<Object[]> logged = new ArrayList<>();

    @Before
    public void monitor() {
        ApptimizeLog.setLogMonitor((level, tag, message, t) -> logged.add(new Object[] {level, message, t}), true);
    }

    @After
    public void reset() {
        // Turns logging off and removes the monitor so later tests don't add to this instance's
        // list.
        ApptimizeLog.enabled = false;
        ApptimizeLog.setLogMonitor(null, false);
    }

    /**
     * Looks the five-argument constructor up by parameter types and passes typeOf(operator) as the
     * type, so the type always agrees with the operator; the ConfigHolder is null.
     */
    private static Condition condition(ConditionSource source, ConditionOperator operator, Object value) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(
                PredicateType.class, ConditionSource.class, ConditionOperator.class, Object.class, ConfigHolder.class);
        constructor.setAccessible(true);
        return constructor.newInstance(Condition.typeOf(operator), source, operator, value, null);
    }

    /**
     * Stores the value under "v" and compares it through a VariableSource, returning null when the
     * result is unknown.
     */
    private Boolean variable(Object value, ConditionOperator operator, Object operand) throws Exception {
        variables.put("v", value);
        return condition(new VariableSource("v"), operator, operand).evaluate(scope);
    }

    @Test
    public void jsonGivesAnInvalidConditionOrRefusesASourceKey() throws Exception {
        // An empty object parses to an INVALID condition, which evaluates to unknown and writes
        // back out as that same type.
        Condition parsed = Condition.fromJson(new JSONObject("{}"), null);
        assertNull(parsed.evaluate(scope));
        assertEquals("{\"\":\"INVALID\"}", parsed.toJson().toString());
        // One hidden key names every source at once, which the parser refuses.
        try {
            Condition.fromJson(new JSONObject("{\"\":\"EQUALS\"}"), null);
            fail();
        } catch (JSONException expected) {
        }
        assertEquals(ConditionOperator.NOT_IN, ConditionOperator.fromString("NOT_IN"));
        // A spelling that names no supported comparison ends up with the INVALID predicate type.
        assertEquals(PredicateType.INVALID, Condition.typeOf(ConditionOperator.fromString("between")));
    }

    @Test
    public void numbersCompareWithinEpsilonAndStringsNumberOperands() throws Exception {
        assertEquals(true, variable(5, ConditionOperator.GREATER_THAN, 3));
        // The string operand "4.5" is read as a number, so 5 <= 4.5 is false.
        assertEquals(false, variable(5, ConditionOperator.LESS_THAN_OR_EQUAL, "4.5"));
        // The difference of 0.000000001 lies within the epsilon, so the values count as equal and
        // NOT_EQUALS is false.
        assertEquals(true, variable(5, ConditionOperator.EQUALS, 5.000000001));
        assertEquals(false, variable(5, ConditionOperator.NOT_EQUALS, 5.000000001));
        // A numeric string variable is read as a number too, so "7" >= 7 holds.
        assertEquals(true, variable("7", ConditionOperator.GREATER_THAN_OR_EQUAL, 7));
        // An operand that isn't a number makes a numeric comparison unknown rather than false.
        assertNull(variable(5, ConditionOperator.EQUALS, "five"));
    }

    @Test
    public void stringsRegexesVersionsAndBooleans() throws Exception {
        // String equality ignores case: "Pixel" equals "pixel".
        assertEquals(true, variable("Pixel", ConditionOperator.EQUALS, "pixel"));
        assertEquals(true, variable("Pixel", ConditionOperator.NOT_EQUALS, "nexus"));
        // Strings have no order here, so GREATER_THAN on strings is unknown.
        assertNull(variable("Pixel", ConditionOperator.GREATER_THAN, "A"));
        // The pattern matches case-insensitively: "pix" matches "Pix" and "\d" matches the 7.
        assertEquals(true, variable("Pixel 7", ConditionOperator.MATCHES, "pix.*\\d"));
        assertEquals(true, variable("Pixel 7", ConditionOperator.NOT_MATCHES, "nexus"));
        // A pattern that doesn't compile gives unknown instead of throwing.
        assertNull(variable("Pixel", ConditionOperator.MATCHES, "("));
        // Version variables compare number by number, but the number pattern is hidden (empty): unknown.
        variables.put("", "1.2");
        assertNull(condition(new PredefinedVariableSource("", null), ConditionOperator.LESS_THAN, "1.10").evaluate(scope));
        assertTrue(new PredefinedVariableSource("", null).isOrdinal(scope));
        // Only the predefined variable named "" counts as ordinal; "os" doesn't.
        assertFalse(new PredefinedVariableSource("os", null).isOrdinal(scope));
        // Booleans: IS_TRUE needs no operand; the literal spellings are hidden, so "" reads as true.
        assertEquals(true, variable(true, ConditionOperator.IS_TRUE, null));
        assertEquals(false, variable(false, ConditionOperator.EQUALS, ""));
        assertNull(variable(true, ConditionOperator.EQUALS, "true"));
    }

    @Test
    public void listsSetsAndCounts() throws Exception {
        // List membership ignores case, so "A" is found in ["a","b"].
        assertEquals(true, variable("A", ConditionOperator.IN, Arrays.asList("a", "b")));
        // The string "2" matches the integer 2, because the comparison is numeric.
        assertEquals(true, variable("2", ConditionOperator.IN, Arrays.asList(1, 2)));
        assertEquals(true, variable("c", ConditionOperator.NOT_IN, Arrays.asList("a", "b")));
        // A hit stops the search; without one, an entry that cannot be compared (or a null) leaves it unknown.
        assertEquals(true, variable("A", ConditionOperator.IN, Arrays.<Object>asList(2, "a")));
        assertNull(variable("c", ConditionOperator.IN, Arrays.<Object>asList("a", 2)));
        assertNull(variable("c", ConditionOperator.IN, Arrays.asList("a", null)));

        attributes.put("lists", new HashSet<>(Arrays.asList("x", "y")));
        Set<String> wanted = new HashSet<>(Arrays.asList("y", "z"));
        // {x,y} and {y,z} share y, so they intersect; {z} shares nothing, so the next check is
        // false.
        assertEquals(true, condition(new EventInSource("lists"), ConditionOperator.INTERSECTS, wanted).evaluate(scope));
        assertEquals(false, condition(new EventInSource("lists"), ConditionOperator.INTERSECTS,
                Collections.singleton("z")).evaluate(scope));
        // EventCountSource counts the entries in the set: {x,y} gives 2.
        assertEquals(true, condition(new EventCountSource("lists"), ConditionOperator.EQUALS, 2).evaluate(scope));
    }

    @Test
    public void compoundsAndKnownness() throws Exception {
        variables.put("n", 5);
        Condition yes = condition(new VariableSource("n"), ConditionOperator.GREATER_THAN, 1);
        Condition no = condition(new VariableSource("n"), ConditionOperator.LESS_THAN, 1);
        Condition unknown = condition(new VariableSource("missing"), ConditionOperator.EQUALS, 1);
        // AND with one false clause is false whatever the others are.
        assertEquals(false, condition(null, ConditionOperator.AND, Arrays.asList(yes, no)).evaluate(scope));
        // AND with true and unknown can't be decided, so it is unknown.
        assertNull(condition(null, ConditionOperator.AND, Arrays.asList(yes, unknown)).evaluate(scope));
        // OR is true as soon as one clause is true, even when false comes first.
        assertEquals(true, condition(null, ConditionOperator.OR, Arrays.asList(no, yes)).evaluate(scope));
        assertEquals(true, condition(null, ConditionOperator.NOT, Collections.singletonList(no)).evaluate(scope));
        // NOT takes exactly one clause; with two it is unknown.
        assertNull(condition(null, ConditionOperator.NOT, Arrays.asList(yes, no)).evaluate(scope));
        // IS_UNKNOWN and IS_KNOWN turn an unknown clause into a definite answer, so they never
        // return null here.
        assertEquals(true, condition(null, ConditionOperator.IS_UNKNOWN, Collections.singletonList(unknown)).evaluate(scope));
        assertEquals(false, condition(null, ConditionOperator.IS_KNOWN, Collections.singletonList(unknown)).evaluate(scope));
        assertEquals(true, condition(null, ConditionOperator.IS_KNOWN, Collections.singletonList(no)).evaluate(scope));
        // AND with no clauses is unknown, not true.
        assertNull(condition(null, ConditionOperator.AND, Collections.emptyList()).evaluate(scope));
        // Only evaluated comparisons are exported, with the value that was resolved.
        JSONObject exported = Condition.toJsonArrayFor(Condition.filterMatching(Arrays.asList(yes, no), scope), scope)
                .getJSONObject(0);
        // yes (5 > 1) is the one match, so the first exported entry carries the resolved value 5.
        assertEquals(5, exported.get(""));
        // A comparison without a source is unknown and exported without a resolved value.
        List<Condition> sourceless = List.of(condition(null, ConditionOperator.EQUALS, 1));
        // The unknown comparison counts as not matching and is still exported.
        assertEquals(1, Condition.toJsonArrayFor(Condition.filterNotMatching(sourceless, scope), scope).length());
    }

    @Test
    public void customPropertiesAndMissingVariables() throws Exception {
        // Merges plan=pro into the DEFAULT key scope, which CustomPropertySource then reads.
        properties.mergeValues(KeyScope.DEFAULT, Collections.<String, Object>singletonMap("plan", "pro"));
        // Property comparison ignores case, so "pro" equals "PRO".
        assertEquals(true, condition(new CustomPropertySource("plan"), ConditionOperator.EQUALS, "PRO").evaluate(scope));
        // These operators take a property name, or an operator name, as their value and need no
        // source: plan exists, tier does not, and HAS_KEY is a known operator.
        assertEquals(false, condition(null, ConditionOperator.IS_NULL, "plan").evaluate(scope));
        assertEquals(true, condition(null, ConditionOperator.LACKS_KEY, "tier").evaluate(scope));
        assertEquals(true, condition(null, ConditionOperator.IS_VALID_OPERATOR, "HAS_KEY").evaluate(scope));
        assertEquals(true, condition(null, ConditionOperator.IS_NULL, null).evaluate(scope));

        // A missing variable leaves the comparison unknown.
        assertNull(condition(new VariableSource("missing"), ConditionOperator.EQUALS, "x").evaluate(scope));
        // A URL condition whose split-test variable is unknown is refused...
        Condition url = condition(new CustomPropertySource("var-1"), ConditionOperator.EQUALS, "x");
        try {
            url.collectVariables(scope);
            fail();
        } catch (MissingVariableException expected) {
        }
        // ...and a known one reaches the placeholder pattern, which is hidden (empty, without the key's group).
        variableNames.put("var-1", "https://lists.test/{user}");
        try {
            url.collectVariables(scope);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        // A clause that failed to parse is kept as null and holds no variable.
        assertTrue(condition(null, ConditionOperator.OR, Arrays.asList(no(), null)).collectVariables(scope).isEmpty());
    }

    /**
     * A comparison on "v", which this test never sets, used here only as a clause without
     * variables.
     */
    private Condition no() throws Exception {
        return condition(new VariableSource("v"), ConditionOperator.EQUALS, 1);
    }

    /**
     * Builds RequiredConditions through its list constructor; null gives an empty list, so the
     * record is untargeted.
     */
    private static RequiredConditions include(Condition condition) {
        return ReflectionHelpers.callConstructor(RequiredConditions.class,
                ClassParameter.from(List.class, condition == null ? List.of() : List.of(condition)));
    }

    @Test
    public void theRunnersPassesKeepWhatIsUntargetedOrPassesItsConditionsAndDropWhatFailsThem() throws Exception {
        // With cart at 5, small (< 2) fails and large (> 3) passes.
        variables.put("cart", 5);
        Condition small = condition(new VariableSource("cart"), ConditionOperator.LESS_THAN, 2);
        Condition large = condition(new VariableSource("cart"), ConditionOperator.GREATER_THAN, 3);
        // Dynamic variables (each in an experiment) and variants: untargeted, for small carts, for large ones.
        List<ExperimentRecord> experiments = new ArrayList<>();
        List<VariantRecord> variants = new ArrayList<>();
        String[] names = {"price", "tax", "fee"};
        Condition[] conditions = {null, small, large};
        // Index i pairs names[i] and "key"+(i+1) with conditions[i]: index 0 untargeted, 1 small,
        // 2 large.
        for (int i = 0; i < 3; i++) {
            experiments.add(new ExperimentRecord(include(conditions[i]), ExclusionConditions.DEFAULT_ACTIONS, null, 10L + i, null, "e",
                    null, null, List.of(new NumberRecord(names[i], 1.0, false, RequiredConditions.DEFAULT_CONFIG,
                    ExclusionConditions.DEFAULT_ACTIONS))));
            variants.add(new VariantRecord(include(conditions[i]), ExclusionConditions.DEFAULT_ACTIONS, i + 1L, 10L, "v", "e",
                    "key" + (i + 1), new ArrayList<TriggerAction>(), null, 1L));
        }
        MetadataModel model = ProcessingTest.model(experiments, variants.toArray(new VariantRecord[0]));

        Map<String, NamedValueRecord> recorded = new HashMap<>();
        // wireSimpleVisitors fills recorded with the dynamic variables whose experiments pass:
        // price (untargeted) and fee (large); tax is dropped because small fails.
        ReflectionHelpers.callStaticMethod(EventQueueRunner.class, "wireSimpleVisitors",
                ClassParameter.from(MetadataModel.class, model), ClassParameter.from(Map.class, recorded),
                ClassParameter.from(Map.class, new HashMap<String, Long>()), ClassParameter.from(List.class, new ArrayList<Event>()),
                ClassParameter.from(EvaluationScope.class, scope), ClassParameter.from(ConfigHolder.class, null));
        assertEquals(Set.of("price", "fee"), recorded.keySet());
        // collectKeys applies the same rule to variants and keeps key1 and key3.
        Set<String> kept = ReflectionHelpers.callStaticMethod(EventQueueRunner.class, "collectKeys",
                ClassParameter.from(MetadataModel.class, model), ClassParameter.from(Set.class, new HashSet<Long>()),
                ClassParameter.from(EvaluationScope.class, scope));
        assertEquals(Set.of("key1", "key3"), kept);
    }

    @Test
    public void hashBucketsStopAtTheHiddenDigestName() throws Exception {
        // {} gives a config with no salt steps; the salted one gets two empty step objects.
        HashBucketConfig unsalted = HashBucketConfig.fromJson(new JSONObject("{}"), null);
        HashBucketConfig salted = HashBucketConfig.fromJson(new JSONObject("{\"\":[{},{}]}"), null);
        // Logging must be on for bucket's messages to reach the monitor.
        ApptimizeLog.enabled = true;
        logged.clear();
        // No salt steps: no bucket.
        assertNull(unsalted.bucket("00ff", null));
        assertEquals(ApptimizeOptions.LogLevel.DEBUG, logged.get(0)[0]);
        logged.clear();
        // With salt steps the digest is looked up by its hidden name first, for labels and prefixes alike.
        for (String[] labelAndPrefix : new String[][] {{"00ff", null}, {"abc", null}, {null, "prefix"}, {"0a0b", "p"}}) {
            assertNull(salted.bucket(labelAndPrefix[0], labelAndPrefix[1]));
        }
        // Four calls give four log lines, each at ERROR with a NoSuchAlgorithmException attached,
        // and every bucket is null.
        assertEquals(4, logged.size());
        for (Object[] line : logged) {
            assertEquals(ApptimizeOptions.LogLevel.ERROR, line[0]);
            assertTrue(line[2] instanceof NoSuchAlgorithmException);
        }
    }
}
