package com.apptimize;

/**
 * Removes the listener from the tracker's listeners.
 */
class ResultRemovalCallback implements Response {

    final ActivityLifecycleTracker tracker;
    final GuardedLifecycleListener listener;

    ResultRemovalCallback(ActivityLifecycleTracker tracker, GuardedLifecycleListener listener) {
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    public void onRemove() {
        tracker.listeners.remove(listener);
    }

}
