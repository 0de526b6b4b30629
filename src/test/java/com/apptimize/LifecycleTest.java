/*
 * Tests the client's Activity lifecycle tracking under Robolectric. Each lifecycle test starts the
 * client through Apptimize.setup, registers a recording AppVisibilityListener on the client's
 * tracker, drives Activities through their lifecycle and compares the recorded words with the
 * expected order. A log monitor adds "update requested" messages to the same list, so foreground
 * update requests appear interleaved with listener callbacks. The last test drives an
 * ActivityDispatcher directly and checks when queued tasks run. StartTest.resetStart runs before
 * and after every test so that no client state carries over.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** App and Activity lifecycle, and UI tasks run against the current Activity. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Shared sink for both listener callbacks and filtered log lines; tests compare it with
     * assertEquals, so the order of entries matters.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Carries the annotation that the explicit-enabling test needs before a foreground update is
     * requested.
     */
    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends Activity {
    }

    /**
     * Appends one fixed word per callback, so each assertion is a plain list of event names.
     */
    private final AppVisibilityListener recorder = new AppVisibilityListener() {
        public void onBackground() { seen.add("background"); }
        public void onForeground(Activity activity) { seen.add("foreground"); }
        public void onActivityStarted(Activity activity) { seen.add("started"); }
    };

    @Before
    public void setUp() {
        StartTest.resetStart();
        // Logging must be on for messages to reach the monitor; only lines starting with "update
        // requested" are kept and all other log output is ignored.
        ApptimizeLog.enabled = true;
        ApptimizeLog.setLogMonitor((level, tag, message, t) -> {
            if (message.startsWith("update requested")) {
                seen.add(message);
            }
        }, true);
    }

    @After
    public void tearDown() {
        ApptimizeLog.enabled = false;
        // Drops the monitor so that log lines from later tests can't append to this test's list.
        ApptimizeLog.setLogMonitor(null, false);
        StartTest.resetStart();
    }

    /**
     * Sets up the client and registers the recorder on its tracker, returning the tracker so a
     * test can add more listeners.
     */
    private ActivityLifecycleTracker start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", options, new Properties());
        ActivityLifecycleTracker tracker = Apptimize.clientHolder.getClient().lifecycleTracker;
        tracker.create(recorder);
        return tracker;
    }

    @Test
    public void foregroundThenBackgroundThenForegroundAgain() {
        start(null);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // setup() runs create, start and resume; the first start records only "started", with no
        // foreground callback and no update request.
        assertEquals(List.of("started"), seen);
        first.pause();
        // A second Activity starts before the first one stops: the app stays in the foreground.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        assertEquals(List.of("started"), seen);

        // The last started Activity stops: the app goes to the background. The check that would
        // wait 600 ms compares the stack with hidden (empty) names, so the timer fires at once.
        second.pause().stop();
        assertEquals(List.of("started", "background"), seen);

        // Coming back from the background logs the update request before the foreground callback
        // reaches the listener.
        second.restart();
        assertEquals(List.of("started", "background", "update requested: FOREGROUND", "foreground"), seen);
    }

    @Test
    public void explicitEnablingNeedsTheMarkedActivity() {
        start(new ApptimizeOptions().setExplicitEnablingRequired(true));
        // A plain Activity going through stop and restart never triggers an update while explicit
        // enabling is required.
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup().pause().stop();
        plain.restart();
        assertFalse(seen.contains("update requested: FOREGROUND"));
        plain.stop();
        // Only the annotated Activity coming to the front adds the update request.
        Robolectric.buildActivity(MarkedActivity.class).setup();
        assertTrue(seen.contains("update requested: FOREGROUND"));
    }

    @Test
    public void aLateListenerHearsTheLastChangeAndTheKillSwitchSilencesListeners() {
        ActivityLifecycleTracker tracker = start(null);
        Robolectric.buildActivity(Activity.class).setup();
        List<String> late = new ArrayList<>();
        // A listener registered after an Activity has started is called at once with that last
        // change, so late holds "started" without any new lifecycle event.
        ListenerRegistration registration = tracker.create(new AppVisibilityListener() {
            public void onBackground() { late.add("background"); }
            public void onForeground(Activity activity) { late.add("foreground"); }
            public void onActivityStarted(Activity activity) { late.add("started"); }
        });
        assertEquals(List.of("started"), late);
        // Unregisters the late listener so that later events reach only the recorder.
        registration.onRemove();

        // After this call, a full start, pause and stop records neither callbacks nor update
        // requests.
        Apptimize.clientHolder.getClient().configCache.setEnabled(true);
        seen.clear();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void uiTasksRunOnTheMainThreadAgainstTheCurrentActivityOrWait() {
        ActivityDispatcher dispatcher = new ActivityDispatcher();
        List<Activity> ranWith = new ArrayList<>();
        ActivityTask task = new ActivityTask() {
            void run(Activity activity) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                ranWith.add(activity);
            }
        };
        // With no current Activity the task is held and does not run.
        dispatcher.dispatchToActivity(task);
        assertTrue(ranWith.isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dispatcher's entry point for the Activity that came to the front.
        dispatcher.setCurrentActivity(activity);
        // Setting the current Activity posts the held task to the main looper, and idling that
        // looper runs it with the given Activity.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(activity), ranWith);

        // While an Activity is current, a new task runs after the next idle.
        dispatcher.dispatchToActivity(task);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ranWith.size());

        // After the Activity is cleared, new tasks are held again, so the count stays at 2.
        dispatcher.clearCurrentActivity(activity);
        dispatcher.dispatchToActivity(task);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ranWith.size());
    }
}
