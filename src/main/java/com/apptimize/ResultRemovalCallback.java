package com.apptimize;

/**
 * Removes the result from the tracker's listeners.
 */
class ResultRemovalCallback implements Response {

    final ActivityLifecycleTracker tracker;
    final GuardedLifecycleListener result;

    ResultRemovalCallback(ActivityLifecycleTracker tracker, GuardedLifecycleListener result) {
        this.tracker = tracker;
        this.result = result;
    }

    @Override
    public void onRemove() {
        tracker.listeners.remove(result);
    }

}
