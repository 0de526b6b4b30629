package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final VisualChangeTracker owner;

    ViewTreeScrollListener(VisualChangeTracker activityTracker2) {
        this.owner = activityTracker2;
    }

    public void onScrollChanged() {
        this.owner.screenshotter.refresh();
    }
}
