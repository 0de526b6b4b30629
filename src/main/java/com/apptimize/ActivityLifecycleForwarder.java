/*
 * Passes the platform's Activity lifecycle to a VisualChangeTracker. Resume and destroy go
 * straight to it, pause clears the Activity from it, and stop queues an ActivityStoppedTask on the
 * tracker's dispatcher. Creation, start and save-state are ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the app's Activity lifecycle to the tracker: a resumed Activity is the one its changes apply to.
 */
class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
    final VisualChangeTracker tracker;

    private ActivityLifecycleForwarder(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Both constructors store only the tracker; the AccessTag argument is not kept.
     */
    ActivityLifecycleForwarder(VisualChangeTracker tracker, AccessTag tag) {
        this(tracker);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityEnter(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.clearActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stop is handled later, as a task that the dispatcher runs against its Activity on
        // the UI thread, not within this callback.
        tracker.dispatcher.dispatchToActivity(new ActivityStoppedTask(this));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
