/*
 * A task that, when run, drops the dismissed popup's cache from the tracker and then flushes the
 * tracker's pending work.
 */
package com.apptimize;

import android.app.Activity;

class PopupDismissListener extends ActivityTask {
    final VisualChangeTracker tracker;
    final ValueHolder popup;

    PopupDismissListener(VisualChangeTracker tracker, ValueHolder popup) {
        this.tracker = tracker;
        this.popup = popup;
    }

    @Override
    public void run(Activity activity) {
        tracker.popupCaches.remove(this.popup);
        tracker.flushPending();
    }
}
