/*
 * Turns the current Activity into screenshot messages for the dashboard link. refresh, flush and
 * capture schedule a shot on the ShotQueue only while the link's socket is open. The UI thread
 * then draws the decor view into a bitmap in handleActivity and hands it to the dispatcher, whose
 * executor calls captureShot. buildScreenshotMessage crops to the region the differ reports, or
 * takes the whole bitmap when a full frame is pending, and encodes it as base64 PNG with the view
 * tree; request and loadData carry dashboard images to and from the tracker's image store.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the current Activity for the dashboard while the dashboard link is open: a picture of the part
 * of the screen that changed, with the view tree, goes over the link after each change, and a picture of the
 * whole screen when the dashboard asks for one. It also asks the dashboard for the images it serves.
 */
public class ActivityScreenshotter implements ScreenCapture {
    static final String TAG = ActivityScreenshotter.class.getSimpleName();

    // Keys and message types are hidden strings, like SyncController's.
    private static final String TYPE_KEY = "";
    private static final String SCREENSHOT_TYPE = "";
    private static final String IMAGE_REQUEST_TYPE = "";
    private static final String ID_KEY = "";
    private static final String DEVICE_KEY = "";
    private static final String FILTER_KEY = "";
    private static final String SCALE_KEY = "";
    private static final String VIEWS_KEY = "";
    private static final String LEFT_KEY = "";
    private static final String TOP_KEY = "";
    private static final String RIGHT_KEY = "";
    private static final String BOTTOM_KEY = "";
    private static final String IMAGE_KEY = "";
    private static final String URI_KEY = "";
    private static final String FAILED = "";

    final VisualChangeTracker tracker;
    final SyncController link;
    final String deviceDescription;
    final ActivityDispatcher dispatcher;
    final ShotQueue queue;
    final CapturedFrame captureContext;
    private final BitmapDiffer differ;
    int lastScreenshotId;
    /**
     * Set by capture, possibly off the UI thread, and read and cleared on the UI thread in
     * handleActivity, which is why it is volatile.
     */
    private volatile boolean fullFrameRequested;
    /**
     * Sent with every screenshot message as it stands; while null, JSONObject.put leaves the key
     * out of the message.
     */
    private String filter;

    public ActivityScreenshotter(VisualChangeTracker tracker, SyncController link, String deviceDescription,
            ActivityDispatcher dispatcher) {
        this.tracker = tracker;
        this.link = link;
        this.deviceDescription = deviceDescription;
        this.dispatcher = dispatcher;
        this.queue = new ShotQueue(this);
        this.captureContext = new CapturedFrame(this);
        this.differ = new BitmapDiffer();
    }

    public boolean isRecording() {
        // With no link, or with a link whose socket is closed, nothing is recorded and refresh
        // schedules nothing.
        return link != null && link.isSocketOpen();
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The views were laid out or scrolled: record the screen. */
    public void refresh() {
        if (isRecording()) {
            queue.schedule();
        }
    }

    /** Changes were applied to the views: record the screen. */
    public void flush() {
        refresh();
    }

    /** The dashboard asks for the whole screen. */
    public void capture() {
        // The flag stays set while the link is closed, so the first shot taken after the link
        // opens is a full frame.
        fullFrameRequested = true;
        refresh();
    }

    /** An image that the dashboard sent, as {@link #request} asked. */
    public void loadData(JSONObject data) {
        tracker.images.handleEncodedImage(data);
    }

    public void request(URI uri) {
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE_KEY, IMAGE_REQUEST_TYPE);
            message.put(URI_KEY, uri.toString());
            uploadMessage(message);
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, FAILED, e);
        }
    }

    // On the UI thread, once the Activity's views are laid out.
    void handleActivity(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor has zero size, and a bitmap of zero width or height cannot be
        // created, so no shot is taken.
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return;
        }
        Bitmap shotBitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shotBitmap));
        if (fullFrameRequested) {
            // Cleared before enqueuing, so one capture request yields one full-frame shot; later
            // shots go back to changed regions with the view tree.
            fullFrameRequested = false;
            dispatcher.enqueue(new ShotRunnable(this, activity, shotBitmap));
        } else {
            dispatcher.enqueue(new ViewHierarchyShotRunnable(this, activity, shotBitmap, tracker.getActivityJson(activity)));
        }
    }

    // On the dispatcher's executor.
    void captureShot(Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy, boolean fullFrame) {
        // A full frame marks the shared frame dirty; the |= keeps a dirty mark that an earlier
        // failed build left, since only a successful build clears it.
        captureContext.dirty |= fullFrame;
        new ScreenshotUploadTask(this, shotBitmap, viewHierarchy).run();
    }

    /**
     * Builds the message of one shot: the part of the bitmap that changed since the last shot (all of it for a
     * full frame), base64 PNG, and the view tree. Null when nothing changed.
     */
    JSONObject buildScreenshotMessage(Bitmap bitmap, CapturedFrame frame, int id, JSONArray viewHierarchy)
            throws CaptureException {
        // The differ runs first in every case; a dirty frame then overrides its result with the
        // whole bitmap, for example Rect(0, 0, 1080, 1920) for a 1080 by 1920 shot.
        Rect rect = differ.diff(bitmap);
        if (frame.dirty) {
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // Nothing changed and no full frame is pending: null tells the caller there is nothing to
        // send.
        if (rect == null) {
            return null;
        }
        frame.bounds = rect;
        try {
            JSONObject message = new JSONObject();
            message.put(TYPE_KEY, SCREENSHOT_TYPE);
            message.put(ID_KEY, id);
            message.put(DEVICE_KEY, deviceDescription);
            message.put(FILTER_KEY, filter);
            message.put(SCALE_KEY, frame.scale);
            if (viewHierarchy != null) {
                message.put(VIEWS_KEY, viewHierarchy);
            }
            // Only the changed rectangle is copied and encoded; its edges go into the message so
            // the dashboard can place the piece.
            Bitmap part = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            frame.buffer = new ByteArrayOutputStream();
            Base64OutputStream out = new Base64OutputStream(frame.buffer, Base64Codec.ENCODE);
            // PNG is lossless, so the quality of 100 has no effect; a false result from compress
            // ends the shot with a CaptureException.
            if (!part.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new CaptureException(this, null);
            }
            out.close();
            message.put(LEFT_KEY, rect.left);
            message.put(TOP_KEY, rect.top);
            message.put(RIGHT_KEY, rect.right);
            message.put(BOTTOM_KEY, rect.bottom);
            // Base64 output is plain ASCII, so reading the buffer as US-ASCII gives the image text
            // unchanged.
            message.put(IMAGE_KEY, frame.buffer.toString("US-ASCII"));
            // Cleared only here, after the message is complete, so a failure leaves the frame
            // dirty and the next shot is sent whole.
            frame.dirty = false;
            return message;
        } catch (IOException | JSONException e) {
            ApptimizeLog.warning(TAG, FAILED, e);
            // IO and JSON failures are logged and turned into a CaptureException, so the caller
            // handles one kind of failure.
            throw new CaptureException(this, null);
        }
    }

    void uploadMessage(JSONObject message) {
        link.sendEvent(message);
    }
}
