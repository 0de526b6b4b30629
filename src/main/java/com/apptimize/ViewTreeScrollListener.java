/*
 * On every scroll change reported by the observed view tree, asks the owning VisualChangeTracker's
 * screenshotter to refresh.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ViewTreeScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final VisualChangeTracker owner;

    ViewTreeScrollListener(VisualChangeTracker tracker) {
        this.owner = tracker;
    }

    public void onScrollChanged() {
        this.owner.screenshotter.refresh();
    }
}
