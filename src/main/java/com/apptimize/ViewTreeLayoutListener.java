package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityTracker2 owner;

    ViewTreeLayoutListener(ActivityTracker2 activityTracker2) {
        this.owner = activityTracker2;
    }

    public void onGlobalLayout() {
        this.owner.viewTracker.refresh();
    }
}
