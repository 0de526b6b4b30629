package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ShotRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity val$activity;
    final Bitmap val$shotBitmap;

    ShotRunnable(ActivityScreenshotter recorder, Activity activity, Bitmap shotBitmap)

    {
        this.recorder = recorder;
        this.val$activity = activity;
        this.val$shotBitmap = shotBitmap;
    }

    @Override
    public void run()
    {
        recorder.captureShot(val$activity, val$shotBitmap, null, true);
    }
}
