package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityTracker2 owner;

    ViewTreeScrollListener(ActivityTracker2 activityTracker2) {
        this.owner = activityTracker2;
    }

    public void onScrollChanged() {
        this.owner.viewTracker.refresh();
    }
}
