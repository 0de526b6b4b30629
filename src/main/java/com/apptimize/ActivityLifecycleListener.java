/*
 * Passes two Android activity lifecycle events to a tracker that is fixed when the listener is
 * built. Creation goes to onForeground, and start goes to handleActivityStarted. Destroy, pause,
 * save-state, stop and resume are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
    final ActivityLifecycleTracker tracker;

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * The constructor is private, so only this class can make instances.
     */
    private ActivityLifecycleListener(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.tracker.onForeground(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.tracker.handleActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }
}
