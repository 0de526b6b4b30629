/*
 * Tests the bound-service hub that keeps bound state the same in every process of the app, using
 * Robolectric shadows for the process list, service binding and loopers. The hub handles messages
 * on HandlerSource's looper, so tests idle that looper and the main looper in turn to carry
 * messages both ways. setRunning decides which process ids appear alive, and client pruning
 * depends on that list. Private hub and bridge fields are read by reflection to check the known
 * clients, the held bundles and the data the hub keeps.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The bound service's hub keeps the bound state the same in every process of the app. */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    /**
     * Id for the simulated second process; it only has to differ from Process.myPid().
     */
    private static final int OTHER_PID = 4242;
    private Application app;
    private ActivityManager activityManager;

    /** A bound value; its setter has a name of the test's own. */
    static class Value implements BindTarget {
        /**
         * Holds the last value set; set takes a boxed Long because the binding looks the method up
         * with Long.class.
         */
        long value;

        void set(Long value) {
            this.value = value;
        }

        public long getValue() { return value; }
        public void refresh() { }
        public void onPause() { }
        public void onDestroy() { }
    }

    @Before
    public void setUp() {
        StartTest.resetStart();
        app = RuntimeEnvironment.getApplication();
        activityManager = app.getSystemService(ActivityManager.class);
        // The process list comes from a system service whose name is hidden (empty): the host answers that name.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("", activityManager);
        // Both processes appear alive at the start of each test.
        setRunning(Process.myPid(), OTHER_PID);
    }

    @After
    public void tearDown() {
        StartTest.resetStart();
    }

    private void setRunning(int... pids) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int pid : pids) {
            // The own pid gets the app's process name and every other pid gets "other", so only
            // the own process counts as the app's main one.
            processes.add(new ActivityManager.RunningAppProcessInfo(
                    pid == Process.myPid() ? app.getApplicationInfo().processName : "other", pid, null));
        }
        shadowOf(activityManager).setProcesses(processes);
    }

    private static void idleHub() {
        // Runs every message waiting on the hub's looper.
        shadowOf(HandlerSource.getInstance().getLooper()).idle();
    }

    private static MethodBinding bind(Value value, Session session) throws Exception {
        // Registers Value.set under the name "set" and binds it to the given session.
        return new MethodBinder(value).addMethod("set", Value.class.getDeclaredMethod("set", Long.class)).bind(session);
    }

    @Test
    public void clientsSayHelloACallReachesTheOtherProcessAndAGoneProcessIsPruned() throws Exception {
        // The main process hosts the hub: its bridge says hello to it without binding.
        Apptimize.setup(app, "k", null, null);
        // In the main process the session is local and its sink is a ServiceBridge, and the hub is
        // the session's bridge.
        Session main = Apptimize.clientHolder.getClient().environment.getBindings();
        assertTrue(main.isLocal() && main.sink instanceof ServiceBridge);
        MessengerSyncChannel hub = (MessengerSyncChannel) main.bridge;

        // Another process binds the service and says hello.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(null));
        // A fresh ConfigHolder with a ServiceBridge built for OTHER_PID stands for the other
        // process; flush sends its hello.
        ConfigHolder other = new ConfigHolder();
        Session otherSession = other.getBindings();
        ServiceBridge otherBridge = new ServiceBridge(otherSession, app, other.getEventTracker(), OTHER_PID, null);
        otherSession.sink = otherBridge;
        otherBridge.flush();
        // The main looper completes the binding and the hub looper then handles the hello, after
        // which both pids are clients.
        ShadowLooper.idleMainLooper();
        idleHub();
        Set<Integer> clients = ReflectionHelpers.getField(hub, "clientIds");
        assertEquals(Set.of(Process.myPid(), OTHER_PID), clients);

        // A call in the main process reaches the other one. Its Bundle keys are hidden (empty), so the message
        // carries only the arguments: the other process can't tell the bound state and keeps the call for later.
        Value mainValue = new Value();
        Value otherValue = new Value();
        MethodBinding mainState = bind(mainValue, main);
        MethodBinding otherState = bind(otherValue, otherSession);
        // The main value is set directly, and invoke sends the same call to the hub.
        mainValue.set(7L);
        mainState.invoke("set", mainState.getMode(), new Object[] {7L});
        idleHub();
        Queue<Bundle> pending = ReflectionHelpers.getField(otherBridge, "pendingBundles");
        assertEquals(1, pending.size());
        // The held message carries only the argument array, so it prints as [7].
        assertEquals("[7]", Arrays.toString((Object[]) pending.peek().getSerializable("")));
        assertEquals(0, otherValue.value);
        // Replayed under its name, the call sets the other process's value, and the replay is not sent on.
        assertEquals(7, otherState.trackResult("set", new Object[] {7L}));
        assertFalse(otherState.getMode());

        // A value pushed from the hub for a test the other process doesn't know changes nothing there.
        mainState.flush();
        idleHub();
        assertEquals(7, otherValue.value);

        // The hub's own check of a call stops at the hidden key.
        Map<String, Bundle> sticky = ReflectionHelpers.getField(hub, "stickyData");
        Message call = Message.obtain();
        // Reuses a bundle the hub kept as the data of a new call.
        call.setData(sticky.values().iterator().next());
        try {
            hub.send(call);
            fail();
        } catch (NullPointerException expected) {
        }

        // The other process is gone: the next call prunes it.
        setRunning(Process.myPid());
        mainState.invoke("set", mainState.getMode(), new Object[] {8L});
        idleHub();
        assertEquals(Set.of(Process.myPid()), clients);
        // The call after pruning queues nothing more for the removed client, so the held queue
        // still has one entry.
        assertEquals(1, pending.size());
    }

    @Test
    public void hubLendsItsLockToOneRequestAtATimeAndTellsNewClientsItsStateOrThatItIsSuspended() throws Exception {
        ConfigHolder holder = new ConfigHolder();
        // Hosts a hub directly from a new holder, without running setup.
        MessengerSyncChannel hub = holder.getBindings().host(app, holder.getEventTracker());
        List<Integer> replies = new ArrayList<>();
        // Records the what code of every reply on the main looper.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                replies.add(message.what);
            }
        });
        // take (4) / give back (5) the lock by request id
        int[][] requests = {{4, 1}, {4, 2}, {4, 1}, {5, 2}, {4, 2}, {5, 1}, {4, 2}};
        // Traced: 1 takes the lock (4), 2 is refused (5), 1 asks again and is granted (4), 2 gives
        // back a lock it doesn't hold with no reply, 2 is refused while 1 holds it (5), 1 gives
        // back with no reply, and then 2 is granted (4).
        for (int[] request : requests) {
            Message message = Message.obtain(null, request[0], request[1], 0);
            message.replyTo = replyTo;
            hub.getMessenger().send(message);
        }
        idleHub();
        ShadowLooper.idleMainLooper();
        // granted (4), refused (5)
        assertEquals(List.of(4, 5, 4, 5, 4), replies);

        // A new client hears the ack and what the hub keeps; the suspension reaches each client, and once the
        // hub is suspended a new client hears only that.
        hub.logEvent("state", "set", 3L);
        replies.clear();
        register(hub, replyTo, Process.myPid());
        register(hub, replyTo, OTHER_PID);
        hub.getMessenger().send(Message.obtain(null, 6));
        register(hub, replyTo, Process.myPid());
        idleHub();
        ShadowLooper.idleMainLooper();
        // Traced: each of the first two clients gets 1 and then 3, the suspension (6) reaches
        // both, and the client registered after it gets 1 and then only 6.
        assertEquals(List.of(1, 3, 1, 3, 6, 6, 1, 6), replies);
    }

    private static void register(MessengerSyncChannel hub, Messenger replyTo, int clientId) throws Exception {
        Message hello = Message.obtain(null, 1);
        // The hello carries the client's pid in its data.
        hello.getData().putInt("", clientId);
        hello.replyTo = replyTo;
        hub.getMessenger().send(hello);
    }

    @Test
    public void aSingleProcessAppNeitherBindsNorSyncs() {
        // Lists one Activity that runs in the app's own process, so the app looks single-process.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        ActivityInfo activity = new ActivityInfo();
        activity.applicationInfo = info.applicationInfo;
        activity.processName = info.applicationInfo.processName;
        info.activities = new ActivityInfo[] {activity};
        Apptimize.setup(app, "k", null, null);
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        Session session = client.environment.getBindings();
        // A single-process app gets a no-op sink, is neither enabled nor local, and binds no
        // service.
        assertTrue(session.sink instanceof NoOpTraceSink);
        assertFalse(session.isEnabled() || session.isLocal());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The settings checksum is only for comparing processes.
        try {
            client.settingsStore.updateConfig(new Settings(Map.of("a", 1)));
            fail();
        } catch (NullPointerException bindingHidden) {
        }
        // The new config is stored before the exception, while getValue stays 0.
        assertEquals(1, client.settingsStore.getConfig().getValues().get("a"));
        assertEquals(0, client.settingsStore.getValue());
    }
}
