package com.apptimize;

import android.app.Activity;

class StopListener extends ActivityTask {
    final ActivityObserver observer;

    StopListener(ActivityObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run(Activity activity) {
        observer.tracker.shouldTrack(activity);
    }
}
