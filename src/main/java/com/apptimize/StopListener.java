package com.apptimize;

import android.app.Activity;

class StopListener extends ActivityTask {
    final ActivityLifecycleForwarder observer;

    StopListener(ActivityLifecycleForwarder observer) {
        this.observer = observer;
    }

    @Override
    public void run(Activity activity) {
        observer.tracker.shouldTrack(activity);
    }
}
