package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tracked event turned by EventConverter into a variant record paired with its session's metrics (SessionPair). */
@RunWith(RobolectricTestRunner.class)
public class TrackedEventTest {
    // Outside the boxed-Long cache, so equal ids are different objects.
    private static final long TIME = 1_700_000_000_000L;

    private static long count(MetricsAccumulator session) throws JSONException {
        // Every key of MetricsAccumulator.toJson is the empty hidden string: the count is written last and stays.
        return session.toJson().getLong("");
    }

    @Test
    public void trackedValuesBecomeVariantsThatCountTheSession() throws Exception {
        MetricsAccumulator session = MetricsAccumulator.create();
        SessionPair value = EventConverter.wrap(new TrackedEvent("level", new IntegerValue(TIME, 0, 7), session));
        assertEquals(TIME, value.primary.getId().longValue());
        List<ConfigNode> records = value.primary.getChildren();
        assertEquals(1, records.size());
        assertEquals("level", ((IntegerRecord) records.get(0)).getName());
        assertEquals(7L, ((IntegerRecord) records.get(0)).getValue());
        assertSame(session, value.secondary);
        value.commit();
        value.commit();
        assertEquals(2, count(session));

        // An experiment value: each visual-change rule of each group becomes an EventRecord, and a variant
        // of those alone starts the count again. With the hidden keys, the group's id is its rule list as text.
        JSONObject config = new JSONObject().put("", new JSONObject().put("", new JSONArray().put(new JSONObject())));
        ExperimentValue experiments = new ExperimentValue(TIME + 1, 0,
                Collections.singletonList(TargetedExperimentValue.fromJson(config)));
        SessionPair layered = EventConverter.wrap(new TrackedEvent("exp", experiments, session));
        assertTrue(layered.primary.getChildren().get(0) instanceof EventRecord);
        layered.commit();
        assertEquals(1, count(session));

        // A second variant with the same id takes over the session; another id may not.
        VariantRecord same = EventConverter.wrap(new TrackedEvent("s", new StringValue(TIME, 0, "v"),
                MetricsAccumulator.create())).primary;
        assertSame(session, SessionPair.derive(same, value).secondary);
        try {
            SessionPair.derive(layered.primary, value);
            fail();
        } catch (IllegalStateException expected) {
        }
        // With every key the empty string, a pair's JSON keeps only the metrics, so it cannot be read back.
        try {
            SessionPair.fromJson(value.toJson(), null);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void missingAndUnknownValues() {
        assertNull(EventConverter.wrap(new TrackedEvent("x", new SampledValue(TIME, 0, null), MetricsAccumulator.create())));
        try {
            EventConverter.wrap(new TrackedEvent("x", new TimestampedValue(TIME, 0) { }, MetricsAccumulator.create()));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
