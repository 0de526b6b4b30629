/*
 * Tests AppEnvironment's install, version, process, debuggable, ABI and storage checks, and how
 * BucketManager picks a rollout stage. AppEnvironment caches its answers in static fields.
 * newProcess clears them by reflection so the next call works them out again, as a new process
 * would. State kept outside those fields survives, and that lets a later start see what an earlier
 * one recorded. tearDown clears the static stage override.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Environment facts and the staged rollout. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @After
    public void tearDown() {
        Config.rolloutStageOverride = RolloutStage.NONE;
    }

    // A new start of the app process forgets what AppEnvironment cached.
    private static void newProcess() {
        // These names must match AppEnvironment's static fields: setStaticField throws for a field
        // that does not exist.
        for (String field : new String[] {"isFirstInstall", "versionChanged", "debuggable", "cpuAbi"}) {
            ReflectionHelpers.setStaticField(AppEnvironment.class, field, null);
        }
    }

    @Test
    public void firstInstallThenVersionChangeAcrossStarts() {
        // One ConfigHolder is shared by all three starts below.
        ConfigHolder holder = new ConfigHolder();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        // First start: it is a first install and counts as a version change.
        assertTrue(AppEnvironment.isFirstInstallCheck(app, holder));
        assertTrue(AppEnvironment.isVersionChangedCheck(app, holder));

        newProcess();
        // Same version on the next start: neither check is true any more.
        assertFalse(AppEnvironment.isFirstInstallCheck(app, holder));
        assertFalse(AppEnvironment.isVersionChangedCheck(app, holder));

        newProcess();
        info.versionName = "2.0";
        assertFalse(AppEnvironment.isFirstInstallCheck(app, holder));
        // Third start with version 2.0: still not a first install, but the version changed, and
        // the new name is reported.
        assertTrue(AppEnvironment.isVersionChangedCheck(app, holder));
        assertEquals("2.0", AppEnvironment.getAppVersionName(app));
    }

    @Test
    public void processDebuggableAbiAndStorageFacts() {
        // The process list comes from a system service whose name is hidden (empty): the lookup fails,
        // so the main-process check takes its error path and the pid list can't be read.
        assertFalse(AppEnvironment.isMainProcess(app));
        try {
            AppEnvironment.getRunningPids(app);
            fail();
        } catch (NullPointerException expected) {
        }

        // Sets the debuggable flag. newProcess then drops the cached answer, so the cleared flag
        // is read again on the next check.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppEnvironment.isDebuggable(app, new ConfigHolder()));
        newProcess();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Without the flag the signing certificate decides; its factory's name is hidden, so it can't.
        assertFalse(AppEnvironment.isDebuggable(app, new ConfigHolder()));

        // The cached ABI is the first supported ABI; under Robolectric the test expects it to
        // count as alternate, not preferred.
        assertEquals(Build.SUPPORTED_ABIS[0], AppEnvironment.getCpuAbi());
        assertTrue(AppEnvironment.isAlternateAbi());
        assertFalse(AppEnvironment.isPreferredAbi());
        assertTrue(AppEnvironment.getSdkStorageDir(app).isDirectory());
        // The SDK's storage directory exists and is the app's external files directory.
        assertEquals(app.getExternalFilesDir(null), AppEnvironment.getSdkStorageDir(app));
    }

    private static String uuidAt(double fraction) {
        // Builds a UUID with zero high bits and the fraction times the constant as its low bits,
        // so each chosen fraction gives its own UUID string; e.g. 0.5 gives half the constant.
        return new UUID(0L, (long) (fraction * 0xFFFFFFFL)).toString();
    }

    /**
     * Starts BucketManager with the given id, stage and rollout options, then maps its stored int
     * back to a RolloutStage by getValue. If no stage matches, it throws AssertionError.
     */
    private static RolloutStage stageFor(String uuid, RolloutStage given, boolean overridden, boolean enabled) {
        BucketManager.init(RuntimeEnvironment.getApplication(), given, uuid, new ApptimizeOptions()
                .setRolloutOverridden(overridden).setRolloutEnabled(enabled));
        for (RolloutStage stage : RolloutStage.values()) {
            if (stage.getValue() == BucketManager.getStateValue()) {
                return stage;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void rolloutStageComesFromOverrideGivenStageOrUuidFraction() {
        // With the staged rollout on, the UUID's fraction decides between active, partial and inactive.
        assertEquals(RolloutStage.PARTIAL, stageFor(uuidAt(0.05), RolloutStage.NONE, false, true));
        assertEquals(RolloutStage.ACTIVE, stageFor(uuidAt(0.3), RolloutStage.NONE, false, true));
        assertTrue(BucketManager.isActive());
        assertEquals(RolloutStage.INACTIVE, stageFor(uuidAt(0.9), RolloutStage.NONE, false, true));
        assertFalse(BucketManager.isActive());
        // With it off, a small fraction of devices is suspended or partial, the rest default.
        assertEquals(RolloutStage.SUSPENDED, stageFor(uuidAt(0.005), RolloutStage.NONE, false, false));
        assertTrue(BucketManager.isSuspended());
        assertEquals(RolloutStage.PARTIAL, stageFor(uuidAt(0.05), RolloutStage.NONE, false, false));
        assertEquals(RolloutStage.DEFAULT, stageFor(uuidAt(0.5), RolloutStage.NONE, false, false));
        // A given stage wins over the fraction; an id that is no UUID keeps the given stage as it is.
        assertEquals(RolloutStage.INACTIVE, stageFor(uuidAt(0.05), RolloutStage.INACTIVE, false, true));
        assertEquals(RolloutStage.NONE, stageFor("not-a-uuid", RolloutStage.NONE, false, true));
        // An override: the forced stage, else active when the rollout is on, else the given stage.
        Config.rolloutStageOverride = RolloutStage.SUSPENDED;
        assertEquals(RolloutStage.SUSPENDED, stageFor(uuidAt(0.9), RolloutStage.NONE, true, true));
        // The override is static, so it is cleared before the next cases and again in tearDown.
        Config.rolloutStageOverride = RolloutStage.NONE;
        assertEquals(RolloutStage.ACTIVE, stageFor(uuidAt(0.9), RolloutStage.NONE, true, true));
        assertEquals(RolloutStage.DEFAULT, stageFor(uuidAt(0.9), RolloutStage.NONE, true, false));
    }
}
