/*
 * Tests SDK start-up: Apptimize.setup creating one client, the device id surviving a second
 * client, a leftover flag file from a previous run being reported, and the three ways the SDK
 * turns itself off (disable, a server config that lists this device, an API level below 23).
 * resetStart is shared with other test classes. By reflection it clears the static shutdown flag,
 * the held client and the shared messenger, then registers the ApptimizeService binder with
 * Robolectric so that binding to that component works. It runs before and after every test, so
 * static state can't leak from one test into the next.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Build;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The start and the kill switch that it runs behind. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    static void resetStart() {
        // All three are static or held across tests; if one stayed set, the next setup would see
        // the old client, a shutdown, or a stale messenger.
        ReflectionHelpers.setStaticField(Apptimize.class, "shutDown", false);
        ReflectionHelpers.setField(Apptimize.clientHolder, "client", null);
        ReflectionHelpers.setStaticField(MessengerSyncChannel.class, "sharedMessenger", null);
        // The host's part: the system binds the service that the manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(null));
    }

    @Before
    public void setUp() {
        resetStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        resetStart();
    }

    static void write(File file, String content) throws Exception {
        // Try-with-resources closes the stream even if the write throws; the text goes out as
        // UTF-8 bytes and replaces any earlier content of the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void startCreatesTheClientOnceAndNothingAfterShutdown() {
        Apptimize.setup(app, "app-key", null, new Properties());
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        assertNotNull(client);
        assertEquals("app-key", client.appKey);
        assertTrue(client.configCache.isActive());
        assertNotNull(DeviceIds.getDeviceId());
        assertTrue(app.getFilesDir().isDirectory());
        // Runs main-thread work that setup queued before the second setup call.
        ShadowLooper.idleMainLooper();

        Apptimize.setup(app, "other-key", null, null);
        // A second setup with another key and null properties returns the first client unchanged:
        // the key is not replaced.
        assertEquals(client, Apptimize.clientHolder.getClient());

        Apptimize.disable("test");
        assertTrue(client.disabled.get());
        // With the client cleared by hand, only the shutdown flag that disable set can stop the
        // next setup, and it does: no client is created.
        ReflectionHelpers.setField(Apptimize.clientHolder, "client", null);
        Apptimize.setup(app, "app-key", null, null);
        assertNull(Apptimize.clientHolder.getClient());
    }

    @Test
    public void aCleanDeviceKeepsTheSameIdAndStaysEnabled() throws Exception {
        ApptimizeClient first = new ApptimizeClient(app, "k", new ApptimizeOptions(), new Properties());
        String id = DeviceIds.getDeviceId();
        ApptimizeClient second = new ApptimizeClient(app, "k", new ApptimizeOptions(), new Properties());
        // The second client reads the id the first one stored instead of making a new one.
        assertEquals(id, DeviceIds.getDeviceId());
        assertTrue(first.configCache.isActive() && second.configCache.isActive());
        assertTrue(AnalyticsTest.recordedKeys(second).isEmpty());
    }

    @Test
    public void previousRunFlagFileIsReportedAtOnceAndRemoved() throws Exception {
        StubServer stub = StubServer.shared();
        // Every flag file name is hidden (empty), so the flag file stands where the files dir is.
        File filesDir = app.getFilesDir();
        // delete only succeeds on an empty directory; a file is then written at that same path.
        assertTrue(filesDir.delete());
        write(filesDir, "flags");
        // The shared server keeps batches from earlier tests, so only those posted after this
        // count are searched.
        int before = stub.posted().size();
        Properties properties = new Properties();
        properties.setProperty(PropertiesReader.RESULTS_URL, stub.url());
        try {
            Apptimize.setup(app, "k", null, properties);
            ApptimizeClient client = Apptimize.clientHolder.getClient();
            AnalyticsTest.drain(client);
            List<JSONArray> posted = stub.posted();
            assertTrue(posted.subList(before, posted.size()).toString().contains("\"flags\""));
            // The flag file was deleted after it was reported.
            assertFalse(filesDir.isFile());
            assertTrue(client.configCache.isActive());
        } finally {
            // stop ends the process only when this test launched it; a server started by the build
            // keeps running.
            stub.stop();
        }
    }

    @Test
    public void serverConfigListingThisDeviceShutsTheSdkDown() throws Exception {
        Apptimize.setup(app, "k", null, null);
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        client.configCache.applyConfig(new JSONObject().put("", new JSONArray().put("another-device")));
        // A device list naming only another device leaves the SDK running.
        assertFalse(client.disabled.get());

        client.configCache.applyConfig(new JSONObject().put("", new JSONArray().put(DeviceIds.getDeviceId())));
        assertTrue(client.configCache.isEnabled());
        // The config cache still counts as enabled; listing this device disables the client
        // itself.
        assertTrue(client.disabled.get());
    }

    @Test
    public void apiLevelBelow23DisablesTheSdkAndVariablesKeepTheirDefaults() {
        ApptimizeVar<Double> discount = ApptimizeVar.createDouble("discount", 9.99);
        assertEquals(9.99, discount.value(), 0);
        // SDK_INT is saved and restored in finally, so a failing setup can't leave later tests
        // running at API 22.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            Apptimize.setup(app, "k", null, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(Apptimize.clientHolder.getClient());
        // Without a client the variable still returns its default, both before setup and after the
        // refused start.
        assertEquals(9.99, discount.value(), 0);
    }
}
