/*
 * Keeps one tracker and one listener so that onRemove can drop that listener from the tracker's
 * listeners.
 */
package com.apptimize;

/**
 * Removes the listener from the tracker's listeners.
 */
class ListenerRemoval implements ListenerRegistration {

    final ActivityLifecycleTracker tracker;
    final GuardedLifecycleListener listener;

    ListenerRemoval(ActivityLifecycleTracker tracker, GuardedLifecycleListener listener) {
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    public void onRemove() {
        // Removing a listener that is already gone leaves the collection unchanged.
        tracker.listeners.remove(listener);
    }

}
