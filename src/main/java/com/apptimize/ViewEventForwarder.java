package com.apptimize;

import android.view.View;

class ViewEventForwarder implements ActionHandler {

    @Override
    public void handleWithView(ValueHolder value, View view) {
        ActivityTracker2.access$3400(tracker, value, view);
    }

    @Override
    public void handle(ValueHolder value) {
        ActivityTracker2.access$3500(tracker, value);
    }

    private ViewEventForwarder(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    ViewEventForwarder(ActivityTracker2 tracker, Placeholder tag) {
        this(tracker);
    }

    final ActivityTracker2 tracker;

}
