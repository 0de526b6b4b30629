/*
 * Tests JSON parsing and writing for the metadata model classes, the value converters and the
 * visitors that walk a parsed tree. Every model field reads and writes the same key, so each
 * document offers one value to all of an object's field parsers. The tests record which fields
 * accept that value, which refuse it, and which value survives writing, because later writes
 * replace earlier ones. The models without keys (RuleList, ParamMap, PrefixedPropertyMap) use real
 * keys and are checked for round trips. Small helpers wrap lambdas that throw checked exceptions
 * and turn JSON into compact text.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing and writing the metadata model. Every key is the hidden "" string, so a document holds one value
 * per object and each parser reads all its fields from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    /**
     * Lets a lambda throw checked exceptions such as JSONException, which Runnable and Supplier
     * don't allow.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * Returns whatever the call throws, so callers can check its type with instanceof; fails the
     * test if the call returns normally.
     */
    private static Throwable thrown(Call call) {
        try {
            // Catches Throwable, so runtime exceptions and errors are returned too, not only
            // JSONException.
            call.run();
        } catch (Throwable t) {
            return t;
        }
        fail("nothing thrown");
        // Never reached, because fail throws an AssertionError; the return only satisfies the
        // compiler.
        return null;
    }

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    /**
     * JSONObject.toString writes compact JSON with no spaces, which is the form all the expected
     * strings use.
     */
    private static String text(JSONObject json) {
        return json.toString();
    }

    @After
    public void reset() {
        // Clears the device id after every test because TargetedExperimentValue.listFromJson
        // filters by it, and one test sets it.
        DeviceIds.setDeviceId(null);
    }

    @Test
    public void rootChecksItsFormatIdAndThenRefusesTagsUnderTheSharedKey() throws Exception {
        // The format id comes first: anything but 4 is refused.
        assertTrue(thrown(() -> MetadataModel.fromJson(json("{\"\":5}"), null)) instanceof ParseException);
        // 4 passes the id, name ("4") and version checks, but the tags must be an array under that same key.
        assertTrue(thrown(() -> MetadataModel.fromJson(json("{\"\":\"4\"}"), null)) instanceof JSONException);
        // An array fails the id; a missing id is refused too.
        assertTrue(thrown(() -> MetadataModel.fromJson(json("{\"\":[\"tag\"]}"), null)) instanceof JSONException);
        // An empty document has no id at all and fails with JSONException rather than
        // ParseException.
        assertTrue(thrown(() -> MetadataModel.fromJson(json("{}"), null)) instanceof JSONException);
    }

    @Test
    public void hashBucketKeepsOnlyEmptyElementsAsSaltsConditionsAndExperiments() throws Exception {
        // Two empty elements in the one array feed every list field that the bucket parses.
        HashBucketConfig bucket = HashBucketConfig.fromJson(json("{\"\":[{},{}]}"), null);
        // Each element is read as a salt step, an include and an exclude condition, and an experiment.
        assertEquals(2, bucket.getPrimaryItems().size());
        assertEquals(2, bucket.getSecondaryItems().size());
        assertEquals(2, bucket.getChildren().size());
        // Each child parsed from an element is an AppConfig.
        assertTrue(bucket.getChildren().get(0) instanceof AppConfig);
        // The experiments are written last, so they are what the one key keeps.
        assertEquals("{\"\":[{},{}]}", text(bucket.toJson()));
        // An empty document round-trips to an empty one, because no field has anything to write.
        assertEquals("{}", text(HashBucketConfig.fromJson(json("{}"), null).toJson()));
        // A real salt makes the same element a condition naming three sources, which is refused.
        assertTrue(thrown(() -> HashBucketConfig.fromJson(json("{\"\":[{\"\":\"salt\"}]}"), null)) instanceof JSONException);
    }

    @Test
    public void experimentKeepsItsSettingsButNotRulesOrVariants() throws Exception {
        // The object value is read as the targeting values, and its JSON array comes back as a
        // Java List, as the next assertion shows.
        AppConfig experiment = AppConfig.fromJson(json("{\"\":{\"a\":1,\"b\":[true]}}"), null);
        Map<String, Object> values = experiment.getTargeting().getValues();
        assertEquals(1, values.get("a"));
        assertEquals(Collections.singletonList(true), values.get("b"));
        // The same object is not read as variants or rules, so the experiment has no children.
        assertTrue(experiment.getChildren().isEmpty());
        // Writing puts the settings object back unchanged under the shared key.
        assertEquals("{\"\":{\"a\":1,\"b\":[true]}}", text(experiment.toJson()));
        // An empty array gives no settings and no children, so nothing is written.
        assertEquals("{}", text(AppConfig.fromJson(json("{\"\":[]}"), null).toJson()));
        // Trigger rules are arrays, variants and rules objects: under one key no element is both.
        assertTrue(thrown(() -> AppConfig.fromJson(json("{\"\":[{}]}"), null)) instanceof JSONException);
        // A nested array is refused as well, so no non-empty array passes both the array and the
        // object readers.
        assertTrue(thrown(() -> AppConfig.fromJson(json("{\"\":[[1]]}"), null)) instanceof JSONException);
    }

    @Test
    public void experimentRecordReadsEveryFieldFromTheOneValue() throws Exception {
        // A single number 7 fills the id, limit and weight as Longs and the name and kind as the
        // text "7".
        ExperimentRecord numbered = ExperimentRecord.fromJson(json("{\"\":7}"), null);
        assertEquals(Long.valueOf(7), numbered.getExperimentId());
        assertEquals(Long.valueOf(7), numbered.getLimit());
        assertEquals(Long.valueOf(7), numbered.getWeight());
        assertEquals("7", numbered.getName());
        assertEquals("7", numbered.getKind());
        // The mode is written last, as text.
        assertEquals("{\"\":\"7\"}", text(numbered.toJson()));

        // With nothing present, the id is null rather than an error, and the name defaults to the
        // empty string.
        ExperimentRecord empty = ExperimentRecord.fromJson(json("{}"), null);
        assertNull(empty.getExperimentId());
        assertEquals("", empty.getName());
        // With no mode or weight the kind is a hidden name, which is both the standard and the exclusive one.
        assertTrue(empty.isStandard());
        assertTrue(empty.isExclusive());
        // An empty record writes an empty document, so the defaults are not written out.
        assertEquals("{}", text(empty.toJson()));

        // Entries are read from two keys, here the same one; records of no known type fall back.
        ExperimentRecord listed = ExperimentRecord.fromJson(json("{\"\":[{}]}"), null);
        // Entries are read once per key, and both reads see the same one-element array, so one
        // element gives two entries.
        assertEquals(2, listed.getEntries().size());
        assertTrue(listed.getEntries().get(0) instanceof FallbackRecord);
        // The primary list is read once from the same array and holds one item.
        assertEquals(1, listed.getPrimaryItems().size());
        // Neither export has any rule to add, so both give empty arrays even with a null argument.
        assertEquals("[]", listed.exportRules(null).toString());
        assertEquals("[]", listed.exportAllRules(null).toString());
        // Only the two entries are written, one empty object each.
        assertEquals("{\"\":[{},{}]}", text(listed.toJson()));
    }

    @Test
    public void recordDispatchKeepsOnlyTheFieldRecordWithEmptyType() throws Exception {
        // An empty type picks FieldRecord, which writes its value back as it read it.
        TriggerAction field = TriggerAction.fromJson(json("{\"\":\"\"}"), null);
        assertTrue(field instanceof FieldRecord);
        assertEquals("{\"\":\"\"}", text(field.toJson()));
        // Any other type, or none, keeps the document as it came.
        JSONObject typed = json("{\"\":\"string\"}");
        TriggerAction unknown = TriggerAction.fromJson(typed, null);
        assertTrue(unknown instanceof FallbackRecord);
        // The fallback returns the very object it was given, not a copy, so later changes to the
        // input also show in its output.
        assertSame(typed, unknown.toJson());
        assertTrue(TriggerAction.fromJson(json("{}"), null) instanceof FallbackRecord);
    }

    @Test
    public void variantsItemsRulesAndSaltSteps() throws Exception {
        VariantRecord variant = VariantRecord.fromJson(json("{\"\":12}"), null);
        // The number 12 is read as both id and weight.
        assertEquals(Long.valueOf(12), variant.getId());
        assertEquals(Long.valueOf(12), variant.getWeight());
        assertEquals("{\"\":12}", text(variant.toJson()));
        // Unlike ExperimentRecord, a variant with no value is refused instead of getting null
        // fields.
        assertTrue(thrown(() -> VariantRecord.fromJson(json("{}"), null)) instanceof JSONException);

        EventItem item = EventItem.fromJson(json("{\"\":{\"k\":\"v\"}}"), null);
        // The inner object becomes the item's entry and is written back unchanged.
        assertEquals("{\"k\":\"v\"}", text(item.getEntry().toJson()));
        assertEquals("{\"\":{\"k\":\"v\"}}", text(item.toJson()));

        JSONObject rule = json("{\"x\":1}");
        // A Rule keeps and returns the input object itself.
        assertSame(rule, Rule.fromJson(rule, null).toJson());

        // Type and value share the key: an empty document is a salt of "", anything else an unknown step.
        SaltStep salt = SaltStep.fromJson(json("{}"));
        assertTrue(salt instanceof FixedSaltStep);
        // An empty document gives a fixed salt step whose value is the empty string.
        assertEquals("", ((FixedSaltStep) salt).getValue());
        assertEquals("{\"\":\"\"}", text(salt.toJson()));
        JSONObject other = json("{\"\":\"pepper\"}");
        // Any other step keeps its input object and writes out that same instance.
        assertSame(other, SaltStep.fromJson(other).toJson());
        assertEquals("{\"\":\"\"}", text(new LabelSaltStep().toJson()));
    }

    @Test
    public void keylessModelsKeepRealData() throws Exception {
        JSONArray triggers = new JSONArray("[[1,\"a\"],[]]");
        // The nested trigger arrays survive a round trip as they are, including the empty one.
        assertEquals(triggers.toString(), RuleList.fromJson(triggers).toJson().toString());
        assertEquals(0, RuleList.create().getRules().size());

        // Nested JSON objects and arrays are converted to Maps and Lists, so the result equals a
        // map built by hand from Java collections.
        ParamMap path = new ParamMap(json("{\"id\":3,\"path\":{\"a\":[1]}}"));
        Map<String, Object> same = new HashMap<>();
        same.put("id", 3);
        same.put("path", Collections.singletonMap("a", Collections.singletonList(1)));
        assertEquals(new ParamMap(same), path);
        // Writing and reading again gives an equal map.
        assertEquals(path, new ParamMap(path.toJson()));
        assertEquals(1, ParamMap.fromJsonArray(new JSONArray("[{\"id\":3,\"path\":{\"a\":[1]}}]")).size());
        // An empty map is written as an empty object inside the array.
        assertEquals("[{}]", ParamMap.toJsonArray(Collections.singletonList(new ParamMap(json("{}")))).toString());
        // countMatching: matching keys counted, a mismatch gives -1, a missing key asks the value source.
        ParamMap id = new ParamMap(Collections.<String, Object>singletonMap("id", 3));
        // id=3 is found in path with the same value, so one key counts as matching.
        assertEquals(1, id.countMatching(path, key -> null));
        // A key that is present with a different value makes the whole result -1.
        assertEquals(-1, new ParamMap(Collections.<String, Object>singletonMap("id", 4)).countMatching(path, key -> null));
        // x is not in id, so the value source is asked; it returns 3, which equals the map's
        // value, giving a count of 1.
        assertEquals(1, new ParamMap(Collections.<String, Object>singletonMap("x", 3)).countMatching(id, key -> 3));

        // Both properties are stored under the default scope, as the reads below show.
        PrefixedPropertyMap properties = PrefixedPropertyMap.fromPrefixedJson(json("{\"plan\":\"pro\",\"n\":2}"));
        assertEquals("pro", properties.getValue(KeyScope.DEFAULT, "plan"));
        // Merging a value equal to the stored one changes nothing and returns false.
        assertFalse(properties.mergeValues(KeyScope.DEFAULT, Collections.<String, Object>singletonMap("n", 2)));
        // Merging null for n removes it and returns true, so only plan is written next.
        assertTrue(properties.mergeValues(KeyScope.DEFAULT, Collections.<String, Object>singletonMap("n", null)));
        assertEquals("{\"plan\":\"pro\"}", text(properties.toJson()));
        // Filtering against an empty map leaves every remaining property.
        assertEquals(Collections.singletonMap("plan", "pro"), properties.filter(PrefixedPropertyMap.create()));
        properties.removeValuesFor(KeyScope.DEFAULT);
        // removeValuesFor empties the scope.
        assertTrue(properties.getUnqualifiedValues(KeyScope.DEFAULT).isEmpty());
    }

    @Test
    public void variablesAreValidOnlyForTheCurrentId() throws Exception {
        JSONArray variables = new JSONArray("[{\"\":{\"\":\"user-1\"}}]");
        // With no device id set, an entry whose group targets an id is dropped.
        assertTrue(TargetedExperimentValue.listFromJson(variables).isEmpty());
        DeviceIds.setDeviceId("user-1");
        // Once the device id equals the group's target id, the entry is kept.
        List<TargetedExperimentValue> valid = TargetedExperimentValue.listFromJson(variables);
        assertEquals(1, valid.size());
        // Name and value are read from the group's key, as text.
        assertEquals("{\"\":\"user-1\"}", valid.get(0).name);
        assertEquals("user-1", valid.get(0).group.targetId);
        // A bare string where the group object is expected is refused.
        assertTrue(thrown(() -> TargetedExperimentValue.fromJson(json("{\"\":\"user-1\"}"))) instanceof JSONException);
    }

    enum Size { S, M }

    @Test
    public void convertersGoBothWaysAndRefuseWrongInput() throws Exception {
        EnumConverter<Size> sizes = new EnumConverter<>(Size.class);
        // An enum is written as its ordinal, so M becomes 1 and 1 reads back as M.
        assertEquals(1, sizes.serialize(Size.M));
        assertEquals(Size.M, sizes.deserialize(1));
        // Integer.MAX_VALUE stands for null in both directions.
        assertEquals(Integer.MAX_VALUE, sizes.serialize(null));
        assertNull(sizes.deserialize(Integer.MAX_VALUE));
        // 5 is past the last ordinal, so it is refused with JSONException.
        assertTrue(thrown(() -> sizes.deserialize(5)) instanceof JSONException);

        NumberFloatConverter floats = new NumberFloatConverter();
        // A double is narrowed to a float.
        assertEquals(2.5f, floats.deserialize(2.5d), 0f);
        // A JsonValue is written as JSONObject.NULL.
        assertSame(JSONObject.NULL, new NullJsonConverter().serialize(new JsonValue()));

        Map<String, Converter<?, ? extends Object>> byType = new HashMap<>();
        byType.put("size", sizes);
        byType.put("float", floats);
        // The anonymous subclass supplies only serialize; it tags each value with its converter's
        // name, turning a Size into its ordinal first, so deserialize can find the converter from
        // the tag.
        JsonTypeDispatcher<Object> dispatcher = new JsonTypeDispatcher<Object>(byType) {
            @Override
            public JSONObject serialize(Object value) {
                try {
                    return value instanceof Size ? wrapWithType("size", sizes.serialize((Size) value))
                            : wrapWithType("float", value);
                } catch (JSONException e) {
                    // serialize can't throw checked exceptions, so JSONException is wrapped.
                    throw new IllegalStateException(e);
                }
            }
        };
        // The type name is the data's own key, so it survives the hidden keys.
        assertEquals(Size.M, dispatcher.deserialize(dispatcher.serialize(Size.M)));
        // A Float goes through the float converter and comes back as the same value.
        assertEquals(1.5f, dispatcher.deserialize(dispatcher.serialize(1.5f)));
        // The size entry holds an object instead of an ordinal, so the size converter refuses it.
        JSONObject wrong = json("{\"\":\"size\",\"size\":{\"\":\"M\"}}");
        assertTrue(thrown(() -> dispatcher.deserialize(wrong)) instanceof JSONException);
        // A dispatcher with no converters is refused when it is constructed.
        assertTrue(thrown(() -> new JsonTypeDispatcher<Object>(new HashMap<String, Converter<?, ?>>()) {
            @Override
            public JSONObject serialize(Object value) {
                return null;
            }
        }) instanceof IllegalArgumentException);
    }

    /**
     * Keeps whatever extras the adapter passes in and writes them back under "extra", so a test
     * can follow extras from reading to writing.
     */
    static final class Tagged implements JsonExtensible {
        Map<String, Object> extras;

        @Override
        public void writeExtras(JSONObject json) {
            try {
                json.put("extra", new JSONObject(extras));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setExtras(Map<String, Object> extras) {
            this.extras = extras;
        }
    }

    @Test
    public void serializerAdapterCarriesExtrasThroughTheDelegate() throws Exception {
        // This delegate ignores its input and returns new empty values, so anything seen in the
        // results comes from the adapter.
        Converter<JSONObject, Tagged> plain = new Converter<JSONObject, Tagged>() {
            public JSONObject serialize(Tagged value) {
                return new JSONObject();
            }

            public Tagged deserialize(JSONObject json) {
                return new Tagged();
            }

            public Class<JSONObject> getType() {
                return JSONObject.class;
            }

            public Class<Tagged> getValueType() {
                return Tagged.class;
            }
        };
        @SuppressWarnings("unchecked")
        Converter<JSONObject, Tagged> adapter = JsonSerializerAdapter.of(plain);
        // The adapter passes the object under the shared key to setExtras on the value that the
        // delegate built.
        Tagged read = adapter.deserialize(json("{\"\":{\"seen\":1}}"));
        assertEquals(Collections.singletonMap("seen", 1), read.extras);
        // On writing, the adapter lets the value add its extras to the delegate's empty output.
        assertEquals("{\"extra\":{\"seen\":1}}", text(adapter.serialize(read)));
        assertSame(Tagged.class, adapter.getValueType());
    }

    /**
     * Records every node it is shown and matches only AppConfig nodes.
     */
    private static final class MatchAppConfig extends RecordVisitorAdapter {
        final List<ConfigNode> seen = new ArrayList<>();

        @Override
        public boolean visit(ConfigNode node) {
            seen.add(node);
            return node instanceof AppConfig;
        }
    }

    @Test
    public void visitorsWalkTheTreeAndCollectWhatEachNodeGives() throws Exception {
        HashBucketConfig bucket = HashBucketConfig.fromJson(json("{\"\":[{}]}"), null);
        MatchAppConfig matcher = new MatchAppConfig();
        // The walk visits the bucket and then its child, and reports true because the child
        // matches.
        assertTrue(bucket.accept(new MatchingVisitor(matcher)));
        assertEquals(Arrays.asList(bucket, bucket.getChildren().get(0)), matcher.seen);
        // An empty record has no AppConfig to match, so the walk reports false; matcher.seen keeps
        // growing but is not checked again.
        assertFalse(ExperimentRecord.fromJson(json("{}"), null).accept(new MatchingVisitor(matcher)));

        // The loading walk: a chain that hands every node and its children to the parameter visitor.
        MetadataModel target = new MetadataModel();
        SettingsBuilder settingsBuilder = SettingsBuilder.create();
        // The chain hands each node and its children to the ParameterVisitor, which fills target
        // and settingsBuilder.
        VisitorChain chain = new VisitorChain(new ParameterVisitor(target, settingsBuilder));
        ExperimentRecord experiment = ExperimentRecord.fromJson(json("{\"\":[{}]}"), null);
        VariantRecord variant = VariantRecord.fromJson(json("{\"\":12}"), null);
        EventItem item = EventItem.fromJson(json("{\"\":{}}"), null);
        Event change = Event.parse(json("{}"));
        // Each kind of node adds to a different collection of target.
        List<ConfigNode> nodes = Arrays.<ConfigNode>asList(experiment, variant, item, bucket,
                new EventRecord(change, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS),
                AppConfig.fromJson(json("{\"\":{\"p\":1}}"), null));
        for (ConfigNode node : nodes) {
            node.accept(chain);
        }
        // The experiment and the variant are collected as items in visit order, and the variant is
        // also indexed by its id 12.
        assertEquals(Arrays.<Action>asList(experiment, variant), target.items);
        assertSame(variant, target.entriesById.get(12L));
        // Events come from the item's entry and from the EventRecord's event, in that order.
        assertEquals(Arrays.asList(item.getEntry(), change), target.events);
        // Only the AppConfig with settings {"p":1} adds values to the settings.
        assertEquals(Collections.singletonMap("p", 1), settingsBuilder.getSettings().getValues());
    }
}
