package com.apptimize;

import android.app.Activity;

class ActivityRunnable extends DebugFlags
{
    final ActivityScreenshotter recorder;
    final Activity val$activity;

    ActivityRunnable(ActivityScreenshotter recorder, Activity activity)

    {
        this.recorder = recorder;
        this.val$activity = activity;
    }

    @Override
    public void run()
    {
        recorder.handleActivity(val$activity);
    }
}
