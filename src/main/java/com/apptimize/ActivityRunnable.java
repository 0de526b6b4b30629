/*
 * Defers one call that hands the stored activity to the screenshotter's handleActivity, on
 * whatever thread later runs this task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity activity;

    ActivityRunnable(ActivityScreenshotter recorder, Activity activity)

    {
        this.recorder = recorder;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        recorder.handleActivity(activity);
    }
}
