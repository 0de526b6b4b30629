/*
 * Reports the views that a popup shows on the activity and attaches listeners to the popup's decor
 * view, in that order.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks a popup that came up over the Activity, as {@link AttachListenersTask} does the Activity.
 */
class PopupShownTask extends ActivityTask {
    final VisualChangeTracker tracker;
    final ValueHolder popup;
    final View decor;

    PopupShownTask(VisualChangeTracker tracker, ValueHolder popup, View decor) {
        this.tracker = tracker;
        this.popup = popup;
        this.decor = decor;
    }

    @Override
    void run(Activity activity) {
        // A tracked activity gets a WindowRoot state, and its view ids are reported. An untracked
        // one reports getPopupActions instead, and the listeners are attached with a null state.
        if (tracker.shouldTrack(activity)) {
            WindowRoot state = tracker.getPopupState(activity, popup, decor);
            tracker.client.notifyShown(state.getViewIds());
            tracker.attachListeners(state, decor);
        } else {
            tracker.client.notifyShown(tracker.getPopupActions(activity, popup));
            tracker.attachListeners(null, decor);
        }
    }
}
