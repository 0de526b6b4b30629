/*
 * Follows metadata from fetch and storage through processing into client state, and on to the
 * app's listeners and dynamic variables. setUp turns logging on and collects messages tagged
 * "Store", so tests can wait for parse and network errors. Every start adds a listener that
 * records each processed request id. The model, variant and state helpers build a MetadataModel
 * and EnrollmentState directly, partly through reflection, so tests can call onProcessed without a
 * server. The listeners are static on ApptimizeClient, so tearDown clears them all together with
 * logging before resetting the start.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Metadata fetched, stored and processed into the state; the app's listeners; dynamic variables. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    /**
     * Log messages arrive from background threads, hence copy-on-write lists.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<Integer> processed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StartTest.resetStart();
        ApptimizeLog.enabled = true;
        ApptimizeLog.setLogMonitor((level, tag, message, t) -> {
            if (tag.equals("Store")) {
                heard.add(message);
            }
        }, true);
    }

    @After
    public void tearDown() {
        ApptimizeLog.enabled = false;
        ApptimizeLog.setLogMonitor(null, false);
        ApptimizeClient.enrollmentListener = null;
        ApptimizeClient.testRunListener = null;
        ApptimizeClient.experimentRunListener = null;
        ApptimizeClient.experimentsProcessedListeners.clear();
        ApptimizeClient.metadataListeners.clear();
        StartTest.resetStart();
    }

    private ApptimizeClient start(String metadataUrl) {
        Properties properties = new Properties();
        // A null URL leaves the property unset, so the client uses its default.
        if (metadataUrl != null) {
            properties.setProperty(PropertiesReader.METADATA_URL, metadataUrl);
        }
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", null, properties);
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        // Records every processed request id. The tests read this list when they need to know that
        // processing finished.
        client.addListener((requestId, results, state, ids) -> processed.add(requestId));
        return client;
    }

    /** Requests are processed off the main thread. */
    private static void await(List<?> list, int size) throws InterruptedException {
        // Waits up to 400 × 25 ms = 10 s. It idles the main looper on each turn so posted
        // callbacks run, and passes once the list reaches at least the given size.
        for (int i = 0; i < 400 && list.size() < size; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.toString(), list.size() >= size);
    }

    private void awaitHeard(String part) throws InterruptedException {
        // Same 10 s limit. The looper is not idled because the log monitor adds messages directly.
        for (int i = 0; i < 400 && !heard.toString().contains(part); i++) {
            Thread.sleep(25);
        }
        assertTrue(heard.toString(), heard.toString().contains(part));
    }

    @Test
    public void theStartFetchesMetadataFromTheStandInAndProcessesWhatItCan() throws Exception {
        StubServer stub = StubServer.startNew();
        try {
            // The server serves files from docs under its directory: "metadata" holds one JSON
            // object, "empty" has zero bytes.
            File docs = new File(stub.dir, "docs");
            docs.mkdirs();
            Files.write(new File(docs, "metadata").toPath(), "{\"\": 4}".getBytes("UTF-8"));
            Files.write(new File(docs, "empty").toPath(), new byte[0]);
            // The start asks the stand-in twice (initialize, fetch). The answer comes; the model's keys are
            // hidden, so the parser refuses it and nothing is stored.
            ApptimizeClient client = start("http://127.0.0.1:" + stub.port + "/metadata");
            // An org.json message: the parser expected an array where the object held something
            // else.
            awaitHeard("cannot be converted to JSONArray");
            assertNull(client.remoteStore.getLatest());
            assertNull(client.getConfig());

            StartTest.resetStart();
            start("http://127.0.0.1:" + stub.port + "/empty");
            // A zero-byte body ends in org.json's "End of input".
            awaitHeard("End of input");
        } finally {
            stub.stop();
        }
        StartTest.resetStart();
        start("http://127.0.0.1:" + stub.port + "/metadata");
        // The server is stopped, so nothing listens on that port and the fetch ends in a
        // ConnectException.
        awaitHeard("ConnectException");
    }

    // Builds the metadata model the way its parser would: one hash-bucket group holding the variants.
    static MetadataModel model(List<ExperimentRecord> filters, VariantRecord... variants) {
        // One experiment config holding the given variants, with default conditions and default
        // settings.
        AppConfig experiment = ReflectionHelpers.callConstructor(AppConfig.class,
                ClassParameter.from(RuleList.class, RuleList.create()),
                ClassParameter.from(RequiredConditions.class, RequiredConditions.DEFAULT_CONFIG),
                ClassParameter.from(ExclusionConditions.class, ExclusionConditions.DEFAULT_ACTIONS),
                ClassParameter.from(List.class, Arrays.asList(variants)),
                ClassParameter.from(List.class, new ArrayList<HashBucketConfig>()),
                ClassParameter.from(Settings.class, Settings.defaults()));
        // A group holding only that config, with no salt steps.
        HashBucketConfig group = ReflectionHelpers.callConstructor(HashBucketConfig.class,
                ClassParameter.from(List.class, new ArrayList<SaltStep>()),
                ClassParameter.from(RequiredConditions.class, RequiredConditions.DEFAULT_CONFIG),
                ClassParameter.from(ExclusionConditions.class, ExclusionConditions.DEFAULT_ACTIONS),
                ClassParameter.from(List.class, Collections.singletonList(experiment)));
        // The model's filters are the caller's list. Its single group carries every variant.
        return ReflectionHelpers.callConstructor(MetadataModel.class,
                ClassParameter.from(int.class, 4), ClassParameter.from(String.class, "metadata"),
                ClassParameter.from(int.class, 1), ClassParameter.from(List.class, new ArrayList<String>()),
                ClassParameter.from(List.class, Collections.singletonList("tag")),
                ClassParameter.from(RequiredConditions.class, RequiredConditions.DEFAULT_CONFIG),
                ClassParameter.from(ExclusionConditions.class, ExclusionConditions.DEFAULT_ACTIONS),
                ClassParameter.from(List.class, Collections.singletonList(group)),
                ClassParameter.from(List.class, filters),
                ClassParameter.from(List.class, new ArrayList<EventItem>()),
                ClassParameter.from(List.class, new ArrayList<Rule>()));
    }

    static VariantRecord variant(long id, long experimentId, String filterName) {
        // Names come from the ids: variant 7 of experiment 70 gets "v7", "e70" and "key7", which
        // are the names the run listener reports.
        return new VariantRecord(RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS, id, experimentId, "v" + id,
                "e" + experimentId, "key" + id, new ArrayList<TriggerAction>(), filterName, 1L);
    }

    static EnrollmentState state(MetadataModel model, Map<String, NamedValueRecord> records, Map<String, NamedValueRecord> pending,
                                   Map<String, Long> variantsByName, Long... enrolled) {
        // A stored response for app key "k" and device "d" that wraps the model.
        StoredResponse response = new StoredResponse(null, null, null, "k", "d", model, null, null, 0L, true);
        // The enrolled ids become the enrolled set; the other collections start empty.
        return new EnrollmentState(response, records, pending, variantsByName, new HashSet<>(Arrays.asList(enrolled)),
                new HashSet<Long>(), new HashSet<String>(), new ArrayList<Event>(), null, true);
    }

    @Test
    public void aStoredResponseIsProcessedWhenItsRefreshMergesWithTheFetchUntilTheHiddenSettingsBindingStopsIt()
            throws Exception {
        ApptimizeClient client = start(null);
        List<String> settingsHeard = new CopyOnWriteArrayList<>();
        client.settingsStore.setListener(() -> settingsHeard.add("settings"));
        // Waits up to 10 s for the runner to finish the start's own work, so the response below is
        // stored after that work is done.
        AtomicBoolean draining = ReflectionHelpers.getField(client.runner, "draining");
        for (int i = 0; i < 400 && draining.get(); i++) {
            Thread.sleep(25);
        }
        // Stored before reload, so a later refresh has this response to merge with the fetch.
        client.remoteStore.put(new StoredResponse(null, null, null, "k", "d", model(new ArrayList<ExperimentRecord>(),
                variant(1, 10, null)), null, null, 0L, true));
        // Holding the runner, both wait in its queue: the fetch and the refresh that its answer asks for drain as one.
        synchronized (client.runner) {
            client.reload();
            client.refreshState();
        }
        // The model is walked, validated and its settings reach the settings store; handing them on to the
        // other processes needs the binding whose method name is hidden, so no state comes out.
        await(settingsHeard, 1);
        // Extra time so a late state would appear before the null check.
        Thread.sleep(200);
        assertNull(client.getConfig());
    }

    @Test
    public void aNewStateReachesTheAppsListenersOnTheMainThreadWithTheirReasons() throws Exception {
        List<Object> told = new CopyOnWriteArrayList<>();
        Apptimize.setOnExperimentsProcessedListener(() -> told.add("processed"));
        Apptimize.setMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            public void onMetadataStateChanged(EnumSet<Apptimize.MetadataState> state) {
                told.add(state);
            }

            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                told.add("foreground " + willRefreshMetadata);
            }
        });
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                // Checks that enrollment callbacks run on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                told.add("enrolled " + info.getId());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                told.add(info.getId() + " " + reason);
            }
        });
        ApptimizeClient client = start(null);
        NamedValueRecord won = new StringRecord("winner", "w", false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS);
        ExperimentRecord filter = new ExperimentRecord(RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS, null, 60L, null,
                "chosen", null, null, Collections.singletonList(won));
        MetadataModel before = model(new ArrayList<ExperimentRecord>(), variant(1, 10, null), variant(2, 20, null),
                variant(3, 30, null), variant(6, 60, "chosen"));
        MetadataModel after = model(Collections.singletonList(filter), variant(2, 20, null), variant(3, 30, null),
                variant(4, 30, null), variant(5, 50, null), variant(6, 60, "chosen"));
        Map<String, NamedValueRecord> none = new HashMap<>();
        // First state, enrolled in 1, 2, 3 and 6. Each enrollment is announced in order, then
        // "processed", then metadata AVAILABLE and UP_TO_DATE.
        client.onProcessed(3, null, state(before, none, none, new HashMap<String, Long>(), 1L, 2L, 3L, 6L), null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("enrolled 1", "enrolled 2", "enrolled 3", "enrolled 6", "processed",
                EnumSet.of(Apptimize.MetadataState.AVAILABLE, Apptimize.MetadataState.UP_TO_DATE)), told);
        told.clear();
        // Second state, in which "winner" is pending. In the new model experiment 10 is gone (1
        // stopped), 2 is present but not enrolled (OTHER), experiment 30 now has 4 in place of 3
        // (VARIANT_CHANGED), and 6's filter "chosen" holds the pending winner. After these, 4 and
        // 5 are enrolled.
        client.onProcessed(4, null, state(after, none, Collections.singletonMap("winner", won),
                new HashMap<String, Long>(), 4L, 5L), null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("1 EXPERIMENT_STOPPED", "2 OTHER", "3 VARIANT_CHANGED", "6 EXPERIMENT_WINNER_SELECTED",
                "enrolled 4", "enrolled 5", "processed", EnumSet.of(Apptimize.MetadataState.AVAILABLE,
                Apptimize.MetadataState.UP_TO_DATE)), told);
        told.clear();
        // A foreground update only tells the metadata listener, with willRefreshMetadata true.
        client.requestUpdate(UpdateReason.FOREGROUND);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("foreground true"), told);
    }

    @Test
    public void dynamicVariablesKeepTheirDefaultUntilAStateSetsThemAndARunIsHeard() throws Exception {
        ApptimizeVar<Double> price = ApptimizeVar.createDouble("price", 1.5);
        // A second create under the same name returns the first instance, and the default 9.0 is
        // ignored.
        assertSame(price, ApptimizeVar.createDouble("price", 9.0));
        ApptimizeClient client = start(null);
        // The value stays at its default until a state sets it.
        assertEquals(1.5, price.value(), 0);

        List<String> runs = new CopyOnWriteArrayList<>();
        Apptimize.setOnExperimentRunListener((experiment, variant, first) -> runs.add(experiment + " " + variant + " " + first));
        NumberRecord record = new NumberRecord("price", 2.5, false, RequiredConditions.DEFAULT_CONFIG, ExclusionConditions.DEFAULT_ACTIONS);
        // The state maps "price" both to the 2.5 record and to variant 7, in which the device is
        // enrolled.
        client.onProcessed(3, null, state(model(new ArrayList<ExperimentRecord>(), variant(7, 70, null)),
                Collections.<String, NamedValueRecord>singletonMap("price", record), new HashMap<String, NamedValueRecord>(),
                Collections.singletonMap("price", 7L), 7L), null);
        assertEquals(2.5, price.value(), 0);
        // The value is read twice, and runs expects two reports for variant 7: true for the first,
        // false for the second.
        assertEquals(2.5, price.value(), 0);
        // Waits for an empty task on the executor so the run reports queued there have been handed
        // on; idling the main looper then delivers them.
        ExecutorHolder.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("e70 v7 true", "e70 v7 false"), runs);
    }
}
