/*
 * A unit of UI-thread work that receives the current Activity; traceLabel names it by its runtime
 * class, such as com.apptimize.ActivityStoppedTask.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A task that runs on the UI thread against the current Activity.
 */
abstract class ActivityTask {
    abstract void run(Activity activity);

    String traceLabel() {
        return getClass().getName();
    }
}
