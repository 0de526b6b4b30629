/*
 * On every global layout pass of the observed view tree, asks the owning VisualChangeTracker's
 * screenshotter to refresh.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final VisualChangeTracker owner;

    ViewTreeLayoutListener(VisualChangeTracker tracker) {
        this.owner = tracker;
    }

    public void onGlobalLayout() {
        this.owner.screenshotter.refresh();
    }
}
