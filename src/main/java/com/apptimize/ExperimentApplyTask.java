/*
 * Rebinds every window state the tracker holds using the tracker's id generator, then flushes the
 * tracker's pending work.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Resolves every tracked window again from the updated rules, which applies the changes.
 */
class ExperimentApplyTask extends ActivityTask {
    final ExperimentApplyRunnable applyRunnable;

    ExperimentApplyTask(ExperimentApplyRunnable applyRunnable) {
        this.applyRunnable = applyRunnable;
    }

    @Override
    void run(Activity activity) {
        VisualChangeTracker tracker = applyRunnable.tracker;
        for (WindowRoot state : tracker.getAllStates()) {
            state.bindState(tracker.idGenerator);
        }
        // Called once, after every state has been rebound, rather than once per window.
        tracker.flushPending();
    }
}
