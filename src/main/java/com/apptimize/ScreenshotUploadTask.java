package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a screenshot message from a bitmap and a view hierarchy, uploads it and advances the
 * recorder's screenshot id.
 */
class ScreenshotUploadTask extends DebugFlags {


    final ActivityScreenshotter recorder;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotUploadTask(final ActivityScreenshotter recorder, final Bitmap shotBitmap, final JSONArray viewHierarchy)
    {
        this.recorder = recorder;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run()
    {
        try {
            // The id is computed as last plus one and stored back only after uploadMessage
            // returns. For example, if the last id is 4 the message uses 5, and a null message or
            // a CaptureException leaves it at 4.
            final int nextScreenshotId = recorder.lastScreenshotId + 1;
            final JSONObject msg = recorder.buildScreenshotMessage(shotBitmap, recorder.captureContext, nextScreenshotId, viewHierarchy);
            if (msg == null) {
                return;
            }

            recorder.uploadMessage(msg);
            recorder.lastScreenshotId = nextScreenshotId;
        } catch (CaptureException e)  {
            // On a CaptureException, the recorder's queue is retried after a delay of 200 instead
            // of the shot being dropped.
            recorder.queue.rescheduleAfter(QUEUE_RETRY_DELAY);
        }
    }

    private static final long QUEUE_RETRY_DELAY = 200L;

}
