package com.apptimize;

/**
 * The lifecycle tracker's background timer: when it fires, the app is in the background.
 */
class ConstructorTagA extends DebugFlags {
    private final ActivityLifecycleTracker tracker;

    ConstructorTagA(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onAppBackground();
    }
}
