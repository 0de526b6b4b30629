package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final VisualChangeTracker owner;

    ViewTreeLayoutListener(VisualChangeTracker activityTracker2) {
        this.owner = activityTracker2;
    }

    public void onGlobalLayout() {
        this.owner.screenshotter.refresh();
    }
}
