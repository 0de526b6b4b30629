/*
 * Robolectric tests that start the SDK through Apptimize.setup, drive an Activity and call track,
 * then check the client's upload queue or the batches that StubServer received. Each test resets
 * the SDK start before and after running. Before any check, drain makes the SDK's worker finish
 * its queued work. ownStub holds only a server this class must stop itself.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Analytics events: recorded from the start, kept in the upload queue, uploaded to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private StubServer ownStub;

    @Before
    public void setUp() {
        StartTest.resetStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        StartTest.resetStart();
        if (ownStub != null) {
            ownStub.stop();
        }
    }

    /** Waits until the SDK's worker has run what was handed to it, and what that handed on. */
    static void drain(ApptimizeClient client) throws InterruptedException {
        // Two rounds: the second marker is submitted only after the first has run, so it goes in
        // behind any work that the earlier tasks handed on.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            client.environment.threading().submit(new DebugFlags() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // Each round waits at most 30 seconds, so a worker that never reaches the marker fails
            // the test instead of hanging it.
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    /**
     * Drains first so pending records have reached the queue, then copies them under the queue's
     * lock, giving callers a snapshot that later SDK work can't change.
     */
    static List<EventLogRecord> queued(ApptimizeClient client) throws InterruptedException {
        drain(client);
        synchronized (client.activityMonitor.uploadQueue) {
            return new ArrayList<>(client.activityMonitor.uploadQueue.records);
        }
    }

    /** The keys of the SDK's own events that wait in the upload queue. */
    static List<EventKind> recordedKeys(ApptimizeClient client) throws InterruptedException {
        List<EventKind> keys = new ArrayList<>();
        for (EventLogRecord record : queued(client)) {
            // Keeps only ObjectEventLog records whose key, read from the private field by
            // reflection, is not EventKind.PRIMARY.
            if (record instanceof ObjectEventLog && ReflectionHelpers.getField(record, "key") != EventKind.PRIMARY) {
                keys.add(ReflectionHelpers.getField(record, "key"));
            }
        }
        return keys;
    }

    private static List<String> types(List<EventLogRecord> records) throws Exception {
        List<String> types = new ArrayList<>();
        for (EventLogRecord record : records) {
            types.add(record.toJson().getString("type"));
        }
        return types;
    }

    private static List<String> types(JSONArray batch) throws Exception {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            types.add(batch.getJSONObject(i).getString("type"));
            // Also checks that sequence numbers run without gaps from the first entry: entry i
            // must equal entry 0 plus i, e.g. 7, 8, 9.
            assertEquals(i + 1, batch.getJSONObject(i).getLong("sequence") - batch.getJSONObject(0).getLong("sequence") + 1);
        }
        return types;
    }

    /**
     * start(null) sets no results URL. The client is read back from the holder that setup filled.
     */
    private ApptimizeClient start(String resultsUrl) {
        Properties properties = new Properties();
        if (resultsUrl != null) {
            properties.setProperty(PropertiesReader.RESULTS_URL, resultsUrl);
        }
        Apptimize.setup(app, "k", null, properties);
        return Apptimize.clientHolder.getClient();
    }

    @Test
    public void eventsOfTheAppAndTheSdkReachTheStandInAsOneBatch() throws Exception {
        StubServer stub = StubServer.shared();
        // With no stub.url property, the shared server counts as this test's own and tearDown
        // stops it; otherwise it is left running.
        ownStub = System.getProperty("stub.url") == null ? stub : null;
        // Counts the batches already on the server, so the checks below look only at batches this
        // test caused.
        int before = stub.posted().size();
        ApptimizeClient client = start(stub.url());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Apptimize.track("purchase", Collections.<String, Object>singletonMap("amount", 3));
        Apptimize.track("share", null);
        activity.pause().stop();
        drain(client);

        List<JSONArray> posted = stub.posted();
        // After the Activity is paused and stopped, exactly one new batch has arrived.
        assertEquals(before + 1, posted.size());
        JSONArray batch = posted.get(before);
        // The SDK's records of the session and of the Activity, then the app's events.
        assertEquals(List.of("NEW_SESSION", "SESSION_TRANSITION", "COLLAPSIBLE", "OBJECT_EVENT", "OBJECT_EVENT"), types(batch));
        // The batch opens at sequence 1, and both the new session and the last app event carry the
        // device id.
        assertEquals(1, batch.getJSONObject(0).getLong("sequence"));
        assertEquals(DeviceIds.getDeviceId(), batch.getJSONObject(0).getString("newSessionId"));
        assertEquals(DeviceIds.getDeviceId(), batch.getJSONObject(4).getString("session"));
        // An event's name, key and attributes are all written under one hidden (empty) key: the attributes stay.
        assertEquals(3, batch.getJSONObject(3).getJSONObject("").getInt("amount"));
        assertEquals(0, batch.getJSONObject(4).getJSONObject("").length());
        // Everything that was posted has left the queue.
        assertEquals(0, client.activityMonitor.uploadQueue.size());

        // Back in the foreground twice with nothing between: the repeated Activity event is sent once.
        activity.restart().pause().stop();
        activity.restart().pause().stop();
        drain(client);
        posted = stub.posted();
        assertEquals(before + 2, posted.size());
        assertEquals(List.of("COLLAPSIBLE"), types(posted.get(before + 1)));
        // Sequence 6 follows the five entries of the first batch (1 to 5); of the two foreground
        // cycles only one record was sent.
        assertEquals(6, posted.get(before + 1).getJSONObject(0).getLong("sequence"));

        // The event store's database name is hidden (empty): it can't be opened, so nothing is
        // stored and the record of the batch that the server took is never made.
        try {
            client.activityMonitor.storeProvider.get().getStore();
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void theStandInDownKeepsTheRecordsForLater() throws Exception {
        ownStub = StubServer.startNew();
        ApptimizeClient client = start(ownStub.url());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // With the server stopped, the upload after pause and stop can't be delivered, so all four
        // records stay queued: two session records, the Activity record and the purchase.
        ownStub.stop();
        Apptimize.track("purchase", new HashMap<String, Object>());
        activity.pause().stop();
        assertEquals(4, queued(client).size());

        // Once the server is back, the next cycle sends one batch with the four held records plus
        // the new COLLAPSIBLE, and the queue empties.
        ownStub.start();
        activity.restart().pause().stop();
        drain(client);
        assertEquals(1, ownStub.posted().size());
        assertEquals(List.of("NEW_SESSION", "SESSION_TRANSITION", "COLLAPSIBLE", "OBJECT_EVENT", "COLLAPSIBLE"),
                types(ownStub.posted().get(0)));
        assertEquals(0, client.activityMonitor.uploadQueue.size());
    }

    @Test
    public void aClockThatWentBackIsRecordedAsARangeAndTheLogStopsAtAThousand() throws Exception {
        ApptimizeClient client = start(null);
        SdkManager sdk = client.activityMonitor;
        sdk.track(EventKind.SDK_DISABLED);
        EventBuilder<?> stale = ObjectEventLog.createBuilder();
        sdk.populate(stale);
        stale.setKey(EventKind.CERTIFICATE).setProperties(new HashMap<String, Object>());
        // Moves the record 120000 earlier than the timestamp that populate gave it, so it is older
        // than the SDK_DISABLED record already queued.
        long created = stale.getTimestamp() - 120000;
        stale.setTimestamp(created);
        sdk.sink.submitRecord(stale, UploadTiming.BATCHED);

        List<EventLogRecord> records = queued(client);
        // The older record comes out as a RANGE_EVENT that starts at its own time, followed by an
        // OBJECT_EVENT stamped created + 1.
        assertEquals(List.of("NEW_SESSION", "SESSION_TRANSITION", "OBJECT_EVENT", "RANGE_EVENT", "OBJECT_EVENT"), types(records));
        JSONObject range = records.get(3).toJson();
        assertEquals(created, range.getLong("timestamp"));
        // The range's start and end share a hidden key: the end stays.
        assertEquals(created, range.getLong(""));
        assertEquals(created + 1, records.get(4).toJson().getLong("timestamp"));

        for (int i = 0; i < 1000; i++) {
            sdk.track(EventKind.SDK_DISABLED);
        }
        records = queued(client);
        // Once 1000 more are tracked, the queue holds exactly 1000 records, and the last one is a
        // LIMIT record whose count is 999.
        assertEquals(1000, records.size());
        JSONObject limit = records.get(999).toJson();
        assertEquals("LIMIT", limit.getString("type"));
        assertEquals(999, limit.getInt("count"));
        // A session change adds two records when there is room (see the next test), but here it
        // adds none.
        sdk.sink.setSessionId("another-user");
        assertEquals(1000, queued(client).size());
    }

    @Test
    public void sessionChangesAndRecordsHeldUntilTheirKeysAreAcked() throws Exception {
        ApptimizeClient client = start(null);
        SessionEventUploader sink = client.activityMonitor.sink;
        // Setting the same id twice gives one NEW_SESSION and SESSION_TRANSITION pair: the repeat
        // adds nothing.
        sink.setSessionId("user-2");
        sink.setSessionId("user-2");
        List<EventLogRecord> records = queued(client);
        assertEquals(List.of("NEW_SESSION", "SESSION_TRANSITION", "NEW_SESSION", "SESSION_TRANSITION"), types(records));
        assertEquals("user-2", records.get(2).toJson().getString("newSessionId"));
        // The transition names the previous session (the device id) and carries the new one as its
        // session.
        assertEquals(DeviceIds.getDeviceId(), records.get(3).toJson().getString("previousSessionId"));
        assertEquals("user-2", records.get(3).toJson().getString("session"));

        sink.flushAll();
        client.activityMonitor.track(EventKind.CERTIFICATE);
        client.activityMonitor.track(EventKind.SDK_DISABLED);
        // After flushAll and two tracked keys, the queue still holds four records.
        assertEquals(4, queued(client).size());
        // After the ack, SDK_DISABLED is the only non-PRIMARY object event still queued, and the
        // record at index 4 carries sequence 5.
        sink.handleAcks(Collections.singleton(EventKind.SDK_DISABLED));
        records = queued(client);
        assertEquals(List.of(EventKind.SDK_DISABLED), recordedKeys(client));
        assertEquals(5, records.get(4).toJson().getLong("sequence"));
    }

    @Test
    public void theKillSwitchStopsTheRecorder() throws Exception {
        ApptimizeClient client = start(null);
        // Counts what is already queued, so the check after disable is relative to it.
        int waiting = queued(client).size();
        Apptimize.disable("test");
        client.activityMonitor.track(EventKind.SDK_DISABLED);
        Apptimize.track("purchase", null);
        // After disable the sink reports stopped, and neither the SDK's own track nor the app's
        // track adds a record.
        assertTrue(client.activityMonitor.sink.isStopped());
        assertEquals(waiting, queued(client).size());
    }
}
