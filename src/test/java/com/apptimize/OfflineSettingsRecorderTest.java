/*
 * Starts the client with Apptimize.setup on the Robolectric application and checks three pieces:
 * the connectivity monitor's offline switch and its cached network check, the settings store's
 * layering, listener and checksum, and the method tracer and session recorder that only
 * Config.enabled turns on. Each test begins and ends with StartTest.resetStart so every start is a
 * first start. tearDown also clears Config.enabled and the tracer singleton, so no later test
 * inherits a tracer.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Offline mode, the remote SDK settings and the debug recorders, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSettingsRecorderTest {
    private Application app;

    @Before
    public void setUp() {
        StartTest.resetStart();
        app = RuntimeEnvironment.getApplication();
        // The network check keeps its answer in static state tied to this time, so clearing it
        // stops one test's cached answer leaking into the next.
        ConnectivityMonitor.lastCheckTime = null;
    }

    @After
    public void tearDown() {
        Config.enabled = false;
        // Cleared by reflection so that the first start in theMethodTracerRecordsOnlyWhenEnabled
        // can find the tracer null.
        ReflectionHelpers.setStaticField(MethodTracer.class, "instance", null);
        StartTest.resetStart();
    }

    /**
     * Uses app key "k"; properties may be null. Callers read the returned client's fields
     * directly.
     */
    private ApptimizeClient start(Properties properties) {
        Apptimize.setup(app, "k", null, properties);
        return Apptimize.clientHolder.getClient();
    }

    @Test
    public void offlineModeCountsTheNetworkAsUnavailable() {
        ConnectivityMonitor monitor = start(null).connectivityMonitor;
        // Off, the connectivity check decides: its permission name is hidden, so it is refused and counts as online.
        assertFalse(monitor.isOffline());

        // On: its cross-process binding has a hidden method name and is null, so the switch stops there,
        // after it took effect here and before it was stored.
        try {
            monitor.updateEnabled(true);
            fail();
        } catch (NullPointerException bindingHidden) {
        }
        // The offline flag already reads true although the update threw, and getValue reports it
        // as 1.
        assertTrue(monitor.isOffline());
        assertEquals(1, monitor.getValue());
        // A new monitor on an empty ConfigHolder reports disabled, so the switch above did not
        // reach it.
        assertFalse(new ConnectivityMonitor(app, null, new ConfigHolder()).isEnabled());
    }

    @Test
    public void theConnectivityCheckSeesNoNetworkAndKeepsItsAnswerForASecond() {
        // The host answers the hidden permission and service names.
        shadowOf(app).grantPermissions("");
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", manager);
        // A one-element array lets the lambda clock read a time the test moves forward.
        long[] now = {10_000};
        ApptimizeClock clock = () -> now[0];

        shadowOf(manager).setActiveNetworkInfo(null);
        // No active network gives "unavailable", and time 10,000 becomes the check time.
        assertTrue(ConnectivityMonitor.isNetworkUnavailable(app, clock));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // At 10,999 the connected Wi-Fi is not yet consulted and the cached answer stands; at
        // 11,000 the one-second window is over, the check runs again and finds the network.
        now[0] += 999;
        assertTrue(ConnectivityMonitor.isNetworkUnavailable(app, clock));
        now[0] += 1;
        assertFalse(ConnectivityMonitor.isNetworkUnavailable(app, clock));
    }

    @Test
    public void defaultsOverridesAndTheUserKeyBuildTheSettingsAndAChangeMovesTheChecksum() throws Exception {
        Properties properties = new Properties();
        // This property only shows up after a rebuild, as an override above the server's values.
        properties.setProperty("retry", "5");
        SettingsStore store = start(properties).settingsStore;
        assertTrue(store.getConfig().getValues().isEmpty());
        // Checksum of the empty settings, kept to show that later contents move it.
        long empty = store.getValue();
        int[] changes = {0};
        // Counts notifications. Each update is expected to throw after notifying, so the count
        // shows how many got that far.
        store.setListener(() -> changes[0]++);

        // The server's settings with this app key's own layer; then a rebuild lays the app's overrides on top.
        // Each update stops at its cross-process binding, whose method name is hidden: after the listener heard.
        updateStopsAtTheHiddenBinding(store, Settings.fromJson(new JSONObject("{\"poll\":10,\"k\":{\"poll\":20}}")));
        // The layer under "k" matches the app key, so its poll 20 replaces the top-level 10.
        assertEquals(20, store.getConfig().getValues().get("poll"));
        long server = store.getValue();
        assertNotEquals(empty, server);
        try {
            store.refresh();
            fail();
        } catch (NullPointerException bindingHidden) {
        }
        // The rebuild keeps the server's values with poll taken from the "k" layer, keeps the
        // layer itself, and adds "retry" as the string "5" from the properties.
        assertEquals(Map.of("poll", 20, "k", Map.of("poll", 20), "retry", "5"), store.getConfig().getValues());
        long overridden = store.getValue();
        assertNotEquals(server, overridden);
        assertEquals(2, changes[0]);

        // An unchanged rebuild keeps the checksum; the listener still hears of it.
        try {
            store.refresh();
            fail();
        } catch (NullPointerException bindingHidden) {
        }
        assertEquals(overridden, store.getValue());
        // Three notifications: the update and two refreshes, including the one that changed
        // nothing.
        assertEquals(3, changes[0]);
    }

    private static void updateStopsAtTheHiddenBinding(SettingsStore store, Settings settings) {
        try {
            store.updateConfig(settings);
            fail();
        } catch (NullPointerException bindingHidden) {
        }
    }

    @Test
    public void aSettingJsonCannotHoldIsReportedAndChecksumsAsZero() throws Exception {
        ApptimizeClient client = start(null);
        Map<String, Object> values = new HashMap<>();
        // org.json refuses non-finite doubles, so these values cannot be written as JSON.
        values.put("ratio", Double.NaN);
        updateStopsAtTheHiddenBinding(client.settingsStore, new Settings(values));
        // When the checksum cannot be computed it becomes 0 rather than an exception.
        assertEquals(0, client.settingsStore.getValue());
        assertTrue(AnalyticsTest.recordedKeys(client).contains(EventKind.SETTINGS_CHECKSUM_ERROR));
        boolean named = false;
        // Looks through the queued analytics for an object event whose "properties" map has an
        // "error" value naming NaN.
        for (EventLogRecord record : AnalyticsTest.queued(client)) {
            if (record instanceof ObjectEventLog) {
                Map<String, Object> params = ReflectionHelpers.getField(record, "properties");
                named |= String.valueOf(params.get("error")).contains("NaN");
            }
        }
        assertTrue(named);
    }

    @Test
    public void theMethodTracerRecordsOnlyWhenEnabled() throws Exception {
        start(null);
        // Without Config.enabled a start creates neither the tracer nor the session timer.
        assertNull(MethodTracer.instance);
        assertNull(ReflectionHelpers.getStaticField(SessionLogger.class, "timer"));
        assertTrue(app.getFilesDir().isDirectory());
        StartTest.resetStart();

        Config.enabled = true;
        start(null);
        MethodTracer tracer = MethodTracer.instance;
        // Entering one method pushes a frame onto the current thread's trace state. Its
        // description is the reflected method's toString.
        tracer.traceMethod(Object.class.getMethod("toString"), 0);
        Map<Long, ThreadTraceState> threads = ReflectionHelpers.getField(tracer, "threadStates");
        ThreadTraceState thread = threads.get(Thread.currentThread().getId());
        assertEquals(1, thread.depth);
        assertEquals("public java.lang.String java.lang.Object.toString()", thread.frames[0].description);
        // Leaving it pops the frame, bringing the depth back to 0.
        tracer.exitMethod();
        assertEquals(0, thread.depth);
        // Both trace files are named by hidden (empty) names, so each is the files dir itself, and the
        // writers' charset is hidden too: neither opens. Nothing is written.
        assertNull(tracer.traceWriter);
        assertNull(tracer.debugWriter);
        // The session recorder starts with the client; its file and charset are hidden names as well.
        assertNotNull(ReflectionHelpers.getStaticField(SessionLogger.class, "timer"));
        // Enabling and logging still open no writer. stop is called before the test ends.
        SessionLogger.enable();
        SessionLogger.logMessage("entry");
        assertNull(ReflectionHelpers.getStaticField(SessionLogger.class, "writer"));
        SessionLogger.stop();
    }
}
