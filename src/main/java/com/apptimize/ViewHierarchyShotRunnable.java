/*
 * Captures a screenshot of the stored activity from an already taken bitmap together with a JSON
 * view hierarchy when run.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyShotRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ViewHierarchyShotRunnable(ActivityScreenshotter recorder, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy)

    {
        this.recorder = recorder;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run()
    {
        // Passes the hierarchy and false as the last flag, unlike the plain screenshot variant,
        // which passes null and true.
        recorder.captureShot(activity, shotBitmap, viewHierarchy, false);
    }
}
