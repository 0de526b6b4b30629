/*
 * Runs per Activity to report what is shown and to attach the tracker's listeners. Tracked
 * activities use their own state, and the rest use a null state.
 */
package com.apptimize;

import android.app.Activity;

class AttachListenersTask extends ActivityTask {
    final VisualChangeTracker tracker;

    AttachListenersTask(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run(Activity activity) {
        if (tracker.shouldTrack(activity)) {
            SdkFlags.stopHelper();
            tracker.client.notifyShown(tracker.getActivityState(activity).getViewIds());
            tracker.attachListeners(tracker.getActivityState(activity), WindowGeometry.findRootView(activity));
            // Outside debug mode a tracked activity stops here. In debug mode it also runs the
            // untracked path, so the helper is stopped and then started again, and listeners are
            // attached a second time with a null state.
            if (!DebugFlags.debugMode) {
                return;
            }
        }
        SdkFlags.tryStartHelper();
        tracker.client.notifyShown(tracker.getActivityActions(activity));
        tracker.attachListeners(null, WindowGeometry.findRootView(activity));
    }
}
