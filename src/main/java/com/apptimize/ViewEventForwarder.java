/*
 * Routes ActionHandler callbacks to a VisualChangeTracker: a call with a view reports a shown
 * popup, a call without one reports a dismissal.
 */
package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ActionHandler {

    @Override
    public void handleWithView(ValueHolder value, View view) {
        tracker.onPopupShown(value, view);
    }

    @Override
    public void handle(ValueHolder value) {
        tracker.onPopupDismissed(value);
    }

    private ViewEventForwarder(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The tag argument is not used.
     */
    ViewEventForwarder(VisualChangeTracker tracker, AccessTag tag) {
        this(tracker);
    }

    final VisualChangeTracker tracker;

}
