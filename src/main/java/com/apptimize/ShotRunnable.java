/*
 * Captures a screenshot of the stored activity from an already taken bitmap when run.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ShotRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity activity;
    final Bitmap shotBitmap;

    ShotRunnable(ActivityScreenshotter recorder, Activity activity, Bitmap shotBitmap)

    {
        this.recorder = recorder;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run()
    {
        // Passes no view hierarchy and true as the last flag, unlike the hierarchy variant, which
        // passes a JSON array and false.
        recorder.captureShot(activity, shotBitmap, null, true);
    }
}
