/*
 * Turns dashboard link messages into tracker work. Apply and update preview the message's config
 * on the current activity. Clear, replace and refresh resume tracking. Overrides load data through
 * a guarded run, and element selection flushes the tracker's queue.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * What the dashboard link tells the tracker: a variant to preview on the device, data for the
 * screenshot recorder, when to send the screen again, and when to apply the app's own state again.
 */
class DashboardSyncListener implements SyncListener {
    final VisualChangeTracker tracker;

    private DashboardSyncListener(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    DashboardSyncListener(VisualChangeTracker tracker, AccessTag tag) {
        this(tracker);
    }

    @Override
    public void refresh() {
        tracker.resumeTracking();
    }

    @Override
    public void applyVariant(JSONObject message) {
        preview(message);
    }

    @Override
    public void updateVariant(JSONObject message) {
        preview(message);
    }

    @Override
    public void clearVariant(JSONObject message) {
        tracker.resumeTracking();
    }

    @Override
    public void replaceVariants(JSONObject message) {
        tracker.resumeTracking();
    }

    @Override
    public void applyOverride(JSONObject message) {
        loadData(message);
    }

    @Override
    public void selectElement(JSONObject message) {
        flush();
    }

    /** Flushes what the screenshot recorder holds. */
    public void flush() {
        tracker.flushQueue();
    }

    private void preview(final JSONObject message) {
        // The task goes through the dispatcher rather than running here, so it gets an activity to
        // apply the config on.
        tracker.dispatcher.dispatchToActivity(new ActivityTask() {
            @Override
            void run(Activity activity) {
                tracker.applyConfig(activity, message);
            }
        });
    }

    private void loadData(final JSONObject message) {
        tracker.dispatcher.runGuarded(new DebugFlags() {
            @Override
            public void run() {
                tracker.applyData(message);
            }
        });
    }
}
