/*
 * A dispatcher task for a stopped Activity: when run on the UI thread, it passes the dispatcher's
 * Activity to the tracker's shouldTrack.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStoppedTask extends ActivityTask {
    final ActivityLifecycleForwarder observer;

    ActivityStoppedTask(ActivityLifecycleForwarder observer) {
        this.observer = observer;
    }

    @Override
    public void run(Activity activity) {
        observer.tracker.shouldTrack(activity);
    }
}
