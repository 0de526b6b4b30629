package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.java_websocket.WebSocket;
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
import stubs.DashboardStandIn;

/** Pairing a device with the dashboard, and the live link to the dashboard (stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class PairingDashboardTest {
    /**
     * JUnit makes a new instance for every test, so each test builds its own server in the
     * constructor and starts it in setUp.
     */
    private final DashboardStandIn dashboard;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests look at the system clipboard to see whether a pairing code was placed.
     */
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    public PairingDashboardTest() throws Exception {
        dashboard = new DashboardStandIn();
    }

    @Before
    public void setUp() throws Exception {
        StartTest.resetStart();
        dashboard.start();
    }

    @After
    public void tearDown() throws Exception {
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        if (client != null) {
            client.syncController.stop();
        }
        dashboard.stop();
        StartTest.resetStart();
    }

    private ApptimizeClient start(Properties properties) {
        // Changes the given Properties, so each caller passes a fresh one.
        properties.setProperty("dashboardUrl", dashboard.dashboardUrl());
        properties.setProperty("pairingUrl", dashboard.pairingUrl());
        Apptimize.setup(app, "k", null, properties);
        return Apptimize.clientHolder.getClient();
    }

    /** A device in developer mode is paired: its link opens. */
    private ApptimizeClient startPaired() {
        Properties developer = new Properties();
        developer.setProperty("developerMode", "true");
        return start(developer);
    }

    /**
     * Polls every 20 ms for up to 5 s. It fails with "timed out" only if the condition is still
     * false after the deadline.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private void awaitLink(SyncController link, boolean open) throws InterruptedException {
        // Open means the link reports an open socket and the server counts exactly one connection;
        // closed means neither. A second, stale socket therefore fails the wait.
        await(() -> link.isSocketOpen() == open && dashboard.connections() == (open ? 1 : 0));
    }

    @Test
    public void fourReturnsToTheForegroundWithin20sPutACodeOnTheClipboardAndTheNextLaunchStarts() throws Exception {
        ApptimizeClient client = start(new Properties());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Each pass takes the activity through the background and back. The clipboard must still
        // be empty before each return, so only the fourth return places the code.
        for (int returns = 1; returns <= 4; returns++) {
            assertFalse(clipboard.hasPrimaryClip());
            activity.pause().stop().restart().resume();
        }
        // The code's format and the clip's prefix are hidden (empty): the code is "" and so is the clip.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Code, expiry and "used" flag are all stored under the hidden key "": the flag, written last, wins,
        // so no code is read back; there is none to extend, and no registration starts.
        assertEquals(false, app.getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE).getAll().get(""));
        assertNull(ApptimizeManager.extendCode(app));
        assertTrue(dashboard.registrations().isEmpty());
        // false because no registration task was started.
        assertFalse(client.pairing.awaitInit());

        // The next launch reads that flag where the device id is kept: it is no id, so a new one is made.
        String id = DeviceIds.getDeviceId();
        StartTest.resetStart();
        assertNotNull(start(new Properties()));
        // The id read at the next start is not a usable id, so a different one is made.
        assertNotEquals(id, DeviceIds.getDeviceId());
    }

    @Test
    public void aCodeNeedsTheLastFourResumesWithin20sAndBlocksThe20sAfter() {
        PairingGesture timer = new PairingGesture(app);
        long now = System.currentTimeMillis();
        // Resumes at now minus 20,001 and three at now: the four span 20,001 ms, just over the
        // window, so no code yet.
        PairingGesture.record(timer, now - 20_001);
        for (int resumes = 1; resumes <= 3; resumes++) {
            PairingGesture.record(timer, now);
        }
        assertFalse(clipboard.hasPrimaryClip());
        // The fifth resume takes the oldest one's place.
        PairingGesture.record(timer, now);
        assertTrue(clipboard.hasPrimaryClip());
        clipboard.clearPrimaryClip();
        // Four quick resumes right after a code fall inside the 20 s block that follows it, so
        // none is placed.
        for (int resumes = 1; resumes <= 4; resumes++) {
            PairingGesture.record(timer, System.currentTimeMillis());
        }
        assertFalse(clipboard.hasPrimaryClip());
    }

    /**
     * Submits a registration for the manager to the shared pool and stores its future where
     * awaitInit waits. Returns whether registration activated the device.
     */
    private static boolean register(ApptimizeManager manager) {
        // What startInitTask submits for a stored code (which the hidden prefs keys never give back).
        ReflectionHelpers.<AtomicReference<Future<?>>>getField(manager, "initTask")
                .set(ExecutorHolder.threadPool.submit(new RegistrationRunnable(manager)));
        return manager.awaitInit();
    }

    private ApptimizeManager manager(String deviceId) {
        // A manager for the given device id that registers against the local pairing URL.
        return new ApptimizeManager(app, new ConfigHolder(), "1.0", deviceId, "k", new PairingRegistrationClient(dashboard.pairingUrl()),
                false, true);
    }

    private ApptimizeManager nextStart() {
        // A manager built as a later start would build it, with no registration client. It only
        // reads what an earlier registration left behind.
        return new ApptimizeManager(app, new ConfigHolder(), "1.0", "d", "k", null, new ApptimizeOptions(), new Properties());
    }

    @Test
    public void registrationActivatesAPairedDeviceOnly() {
        dashboard.pair("k", "paired");
        // The server paired only "paired", so "other" is refused and a later start stays inactive.
        assertFalse(register(manager("other")));
        assertFalse(nextStart().isActive());
        assertTrue(register(manager("paired")));
        // Both requests reach the server in order, form-encoded with version, key and device id.
        assertEquals(List.of("appVersion=1.0&appKey=k&deviceId=other", "appVersion=1.0&appKey=k&deviceId=paired"),
                dashboard.registrations());
        // Pairing is then disabled by a flag under the hidden key "", where the next start reads "active".
        assertTrue(nextStart().isActive());
    }

    @Test
    public void theLinkConnectsDispatchesAndCarriesEventsAndVariables() throws Exception {
        // Developer mode counts as paired, so the link opens on start.
        ApptimizeClient client = startPaired();
        SyncController link = client.syncController;
        awaitLink(link, true);

        // In the background the link is closed: an event is not sent, a timestamp waits in the queue.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        awaitLink(link, false);
        // Tracked while the link is closed: not sent. Timestamp 7 goes into the pending queue.
        Apptimize.track("away", Map.<String, Object>of("n", 1));
        link.onTimestamp(7);
        activity.restart().resume();
        awaitLink(link, true);
        // Clears what the server got so far, so the counts below start from this point.
        dashboard.received().clear();

        // Every type key is hidden: any message is of type "", the first branch (reload and refresh).
        AtomicInteger requests = ReflectionHelpers.getField(client, "requestIds");
        int before = requests.get();
        dashboard.send("{}");
        await(() -> requests.get() > before);

        // Each key of an outgoing message is "": the last value put under it is what is sent.
        Apptimize.track("purchase", Map.<String, Object>of("price", 3));
        ApptimizeVar.createDouble("speed", 1.5);
        link.sendVariables();
        // Only two messages arrive: the event and the variables.
        await(() -> dashboard.received().size() == 2);
        assertEquals("{\"\":{\"\":{\"price\":3}}}", dashboard.received().get(0));
        // Each variable is sent as its name, type and value.
        assertTrue(dashboard.received().get(1).contains("{\"name\":\"speed\",\"type\":\"double\",\"value\":1.5}"));
        // The "connected" type can't be reached: the queue is never flushed.
        List<JSONObject> queued = ReflectionHelpers.<BoundedQueue<JSONObject>>getField(link, "pendingEvents").drain();
        assertEquals("[{\"\":7}]", queued.toString());

        // A message of any other type closes the link, which tries again later.
        dashboard.send("{\"\":\"other\"}");
        // The link ends closed with a retry scheduled.
        await(() -> !link.isSocketOpen() && link.connection.pendingRetry != null);
    }

    @Test
    public void aSocketLetGoWhileItConnectsIsClosedWhenItOpensAndTheNextForegroundConnectsAgain() throws Exception {
        ApptimizeClient client = startPaired();
        SyncController link = client.syncController;
        awaitLink(link, true);
        // A slow network: the next attempt gets through only when the test lets it; until then its close does
        // nothing, as a connecting socket's.
        CountDownLatch through = new CountDownLatch(1);
        List<WebSocket> attempts = new CopyOnWriteArrayList<>();
        // Until the latch is released, each open queues the real open on the pool and returns a
        // proxy socket whose methods all return null. After release, it opens directly.
        ReflectionHelpers.setField(link.connection, "provider", new ConnectionProvider() {
            @Override
            WebSocket open(URI uri, ConnectionListener listener) {
                if (through.getCount() == 0) {
                    return super.open(uri, listener);
                }
                ExecutorHolder.threadPool.submit(() -> {
                    through.await();
                    return attempts.add(super.open(uri, listener));
                });
                return (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(),
                        new Class<?>[] {WebSocket.class}, (proxy, method, args) -> null);
            }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        awaitLink(link, false);
        activity.restart().resume();
        // The resume starts an attempt that stays CONNECTING while the real open waits.
        await(() -> link.connection.state == SocketState.CONNECTING);
        activity.pause().stop();
        // Going to the background marks the connection closed while the real open is still
        // pending.
        await(() -> link.connection.state == SocketState.CLOSED);
        through.countDown();
        // Once released, the late socket does open; the link no longer wants it and closes it,
        // leaving the server with no connection.
        await(() -> attempts.size() == 1 && attempts.get(0).isClosed());
        awaitLink(link, false);

        activity.restart().resume();
        // The next foreground opens a new link, and the event below is delivered over it.
        awaitLink(link, true);
        Apptimize.track("late", Map.<String, Object>of("late", 1));
        await(() -> dashboard.received().contains("{\"\":{\"\":{\"late\":1}}}"));
    }

    @Test
    public void theQueueKeepsTheTenLatest() {
        SyncController link = start(new Properties()).syncController;
        // Twelve timestamps, 0 to 11, go into a queue that holds ten. The oldest two, 0 and 1, are
        // dropped.
        for (long time = 0; time < 12; time++) {
            link.onTimestamp(time);
        }
        List<Long> kept = new ArrayList<>();
        for (JSONObject message : ReflectionHelpers.<BoundedQueue<JSONObject>>getField(link, "pendingEvents").drain()) {
            kept.add(message.optLong(""));
        }
        assertEquals(List.of(2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L), kept);
    }

    @Test
    public void theLinkIsOpenOnlyWhenPairedUnpausedInTheForegroundEnabledAndNotStopped() throws Exception {
        // An unpaired device (no developer mode, no registration) keeps the link closed.
        ApptimizeClient unpaired = start(new Properties());
        // Notifying the pairing listener on an unpaired device still leaves the connection CLOSED.
        unpaired.pairing.notifyListener();
        assertEquals(SocketState.CLOSED, unpaired.syncController.connection.state);
        StartTest.resetStart();

        SyncController link = startPaired().syncController;
        awaitLink(link, true);
        // Each condition on its own closes the link, and undoing it opens the link again.
        link.setPaused(true);
        awaitLink(link, false);
        link.setPaused(false);
        awaitLink(link, true);
        link.setBackground(true);
        awaitLink(link, false);
        link.setBackground(false);
        awaitLink(link, true);
        link.setEnabled(false);
        awaitLink(link, false);
        link.setEnabled(true);
        awaitLink(link, true);
        // Paused and unpaused at once, the link keeps the one new socket (a socket let go is not heard).
        for (int times = 0; times < 5; times++) {
            link.setPaused(true);
            link.setPaused(false);
            awaitLink(link, true);
        }
        // After stop, neither unpausing nor an explicit tryConnect opens the link. The 300 ms
        // sleep gives a stray attempt time to show up before the check.
        link.stop();
        awaitLink(link, false);
        link.setPaused(false);
        link.tryConnect();
        Thread.sleep(300);
        awaitLink(link, false);
    }
}
