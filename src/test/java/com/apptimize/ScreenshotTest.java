/*
 * Tests the SDK's screenshot path under Robolectric with native graphics, so the captured bitmaps
 * hold real pixels. Each test starts a local dashboard server, sets the SDK up in developer mode
 * pointed at it, and waits for the sync socket to open. Captures reach the test only as messages
 * the server received: shot decodes the base64 PNG in a given message back into a bitmap. The
 * first capture is the whole decor view and later ones only the changed rectangle. settle drains
 * the main looper and then the SDK executor, so counters can be read once the asynchronous work is
 * done.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.DashboardStandIn;

/** Screenshots of the current Activity, sent over the open dashboard link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final DashboardStandIn dashboard;
    private ApptimizeClient client;

    public ScreenshotTest() throws Exception {
        dashboard = new DashboardStandIn();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static client and shutdown flag left by earlier tests; otherwise setup would
        // hand back the previous client, since it creates a client only once.
        StartTest.resetStart();
        dashboard.start();
        Properties properties = new Properties();
        properties.setProperty("dashboardUrl", dashboard.dashboardUrl());
        properties.setProperty("developerMode", "true");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k", null, properties);
        client = Apptimize.clientHolder.getClient();
        // Polls up to 100 times at 50 ms, about five seconds; the assertion after the loop fails
        // the test rather than letting captures run against a closed link.
        for (int i = 0; i < 100 && !client.syncController.isSocketOpen(); i++) {
            Thread.sleep(50);
        }
        assertTrue(client.syncController.isSocketOpen());
    }

    @After
    public void tearDown() throws Exception {
        // Stops the client's link before the server goes away, then clears static state so the
        // next test starts from nothing.
        client.syncController.stop();
        dashboard.stop();
        StartTest.resetStart();
    }

    /** Runs what waits on the UI thread, then what that handed to the SDK's executor. */
    private static void settle() throws Exception {
        // Order matters: idling the looper runs queued UI work, which may hand tasks to the
        // executor, and waiting on an empty task submitted afterwards blocks until the executor
        // reaches it.
        ShadowLooper.idleMainLooper();
        ExecutorHolder.executor.submit(() -> { }).get();
    }

    /** The picture in the index-th message over the link: every key is hidden (""), so the message keeps only
     * the last value put under it, the base64 PNG, and the link's envelope holds the message under "". */
    private Bitmap shot(int index) throws Exception {
        List<String> received = dashboard.received();
        // Up to 400 rounds of 50 ms, about 20 seconds; the main looper is idled each round because
        // captures start from main-thread work, which only runs when the looper is idled.
        for (int i = 0; i < 400 && received.size() <= index; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("message " + index + " came", received.size() > index);
        JSONObject envelope = new JSONObject(received.get(index));
        JSONObject message = envelope.getJSONObject("");
        // Exactly one key in the envelope and one in the message, so a message that carries
        // anything besides the picture fails here.
        assertEquals(1, envelope.length());
        assertEquals(1, message.length());
        // The MIME decoder accepts line breaks inside the base64 text, which the basic decoder
        // would reject.
        byte[] png = Base64.getMimeDecoder().decode(message.getString(""));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void theScreenGoesOverTheLinkThenOnlyThePartThatChanged() throws Exception {
        // setup() creates, starts, resumes and lays out the activity, and that triggers the first
        // capture, which is the whole decor view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        Bitmap whole = shot(0);
        assertEquals(decor.getWidth(), whole.getWidth());
        assertEquals(decor.getHeight(), whole.getHeight());

        // New content lays the views out again: the shot is the 40x30 box that came on screen.
        FrameLayout root = new FrameLayout(activity);
        View box = new View(activity);
        box.setBackgroundColor(Color.RED);
        root.addView(box, new FrameLayout.LayoutParams(40, 30));
        activity.setContentView(root);
        // Only the changed area is sent, so the bitmap is exactly the 40x30 box and both corner
        // pixels, (0,0) and (39,29), are red.
        Bitmap part = shot(1);
        assertEquals(40, part.getWidth());
        assertEquals(30, part.getHeight());
        assertEquals(Color.RED, part.getPixel(0, 0));
        assertEquals(Color.RED, part.getPixel(39, 29));
        // After all pending work has run, no third message was sent, and the id counter matches
        // the two shots taken.
        settle();
        assertEquals(2, dashboard.received().size());
        assertEquals(2, client.viewTracker.screenshotter.lastScreenshotId);
    }

    @Test
    public void theDifferGivesTheChangedRectangleNothingWhenUnchangedAndAllOnANewSize() {
        BitmapDiffer differ = new BitmapDiffer();
        Bitmap bitmap = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        // A first bitmap has nothing to compare against, so the whole 10x8 area is reported.
        assertEquals(new Rect(0, 0, 10, 8), differ.diff(bitmap));
        bitmap.setPixel(3, 2, Color.BLUE);
        bitmap.setPixel(6, 5, Color.BLUE);
        // Pixels changed at (3,2) and (6,5) give left 3, top 2, right 6+1=7 and bottom 5+1=6,
        // because a Rect's right and bottom edges are exclusive.
        assertEquals(new Rect(3, 2, 7, 6), differ.diff(bitmap));
        // The same bitmap is compared with the state kept from the previous call; nothing changed,
        // so the result is null.
        assertNull(differ.diff(bitmap));
        bitmap.setPixel(9, 7, Color.GREEN);
        // One changed pixel in the bottom-right corner gives a 1x1 rectangle that ends at the 10x8
        // edge.
        assertEquals(new Rect(9, 7, 10, 8), differ.diff(bitmap));
        // A bitmap of a different size can't be compared pixel by pixel, so all of the 8x8 bitmap
        // is reported.
        assertEquals(new Rect(0, 0, 8, 8), differ.diff(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theWholeScreenWhenAskedAFailedShotTakenAgainAndNothingOnceTheLinkCloses() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        ActivityScreenshotter recorder = client.viewTracker.screenshotter;
        shot(0);
        // Nothing changed, but the link asks for the whole screen (made before the recorder, it reaches it).
        client.syncController.captureScreen();
        // 320 is the decor width here: the shot is full width although nothing changed since
        // shot(0).
        assertEquals(320, shot(1).getWidth());

        // A message that can't be built (nothing sets the scale; NaN stands for that) fails the shot; it is
        // taken again 200 ms later, and still whole.
        recorder.captureContext.scale = Double.NaN;
        recorder.capture();
        settle();
        // The failed attempt did not advance the id, which still counts the two shots that were
        // sent.
        assertEquals(2, recorder.lastScreenshotId);
        // The scale is restored before the 200 ms retry fires, so the retry can build its message;
        // shot waits for it.
        recorder.captureContext.scale = 1;
        assertEquals(320, shot(2).getWidth());

        // The link closes: nothing more is recorded.
        client.syncController.setPaused(true);
        recorder.capture();
        settle();
        // The id stays at 3, from the retried shot, which shows the capture after pausing recorded
        // nothing.
        assertEquals(3, recorder.lastScreenshotId);
    }
}
