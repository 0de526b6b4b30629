package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyShotRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity val$activity;
    final Bitmap val$shotBitmap;
    final JSONArray val$viewHierarchy;

    ViewHierarchyShotRunnable(ActivityScreenshotter recorder, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy)

    {
        this.recorder = recorder;
        this.val$activity = activity;
        this.val$shotBitmap = shotBitmap;
        this.val$viewHierarchy = viewHierarchy;
    }

    @Override
    public void run()
    {
        recorder.captureShot(val$activity, val$shotBitmap, val$viewHierarchy, false);
    }
}
