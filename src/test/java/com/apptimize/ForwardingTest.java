/*
 * Checks that the app's events are not forwarded when the client's analytics targets report
 * themselves unavailable. OtherAnalytics plays the other library and is registered in its static
 * map before each test. The test tracks an event and checks that the library saw nothing while the
 * SDK still queued the event for itself. The SDK start and the static map are reset after each
 * test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events of the app forwarded to another analytics library that the app holds. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    /** Stands for the other analytics library: instances in a static map, each its own tracker. */
    public static class OtherAnalytics {
        /**
         * Static, so setUp puts the "app" entry in and tearDown clears it, keeping tests apart.
         */
        static final Map<String, Map<String, Object>> instances = new HashMap<>();
        final List<String> events = new ArrayList<>();

        /**
         * Keeps the name and attributes as one string, e.g. "purchase{amount=3}".
         */
        public void track(String name, Map<String, String> attributes) {
            events.add(name + attributes);
        }

        public Object tracker() {
            // Returns itself, so the tracker is the same object that records events.
            return this;
        }

        public void trackList(String name, Object value) {
            events.add(name + value);
        }
    }

    private final OtherAnalytics library = new OtherAnalytics();

    @Before
    public void setUp() {
        StartTest.resetStart();
        OtherAnalytics.instances.put("app", Collections.<String, Object>singletonMap("main", library));
    }

    @After
    public void tearDown() {
        StartTest.resetStart();
        OtherAnalytics.instances.clear();
    }

    private ApptimizeClient start() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", null, new Properties());
        return Apptimize.clientHolder.getClient();
    }

    @Test
    public void theLibrarysHiddenNameIsNotFoundSoForwardingStaysOff() throws Exception {
        ApptimizeClient client = start();
        for (AnalyticsTarget entry : client.analytics) {
            // Every target reports unavailable, so none is used for forwarding.
            assertFalse(entry.isAvailable());
        }
        Apptimize.track("purchase", Collections.<String, Object>singletonMap("amount", 3));
        assertTrue(library.events.isEmpty());
        // The SDK still records the event itself: two session records plus the purchase make
        // three.
        assertEquals(3, AnalyticsTest.queued(client).size());
    }
}
