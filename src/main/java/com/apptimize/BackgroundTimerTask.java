/*
 * When run, tells the activity lifecycle tracker that the app has gone to the background.
 */
package com.apptimize;

/**
 * The lifecycle tracker's background timer: when it fires, the app is in the background.
 */
class BackgroundTimerTask extends DebugFlags {
    private final ActivityLifecycleTracker tracker;

    BackgroundTimerTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onAppBackground();
    }
}
