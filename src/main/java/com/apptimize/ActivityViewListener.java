package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Forwards window callbacks to a VisualChangeTracker. Activity attachment records visibility, and
 * a non-null content change passes the view along with the fragment observer's value for that
 * window. Shown and hidden events are relayed unchanged, and root changes are ignored.
 */
class ActivityViewListener implements WindowListener {

  final VisualChangeTracker tracker;

  ActivityViewListener(VisualChangeTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onActivity(Object windowRef, Activity activity) {
    tracker.recordVisibility(windowRef, activity);
  }

  @Override
  public void onContentChanged(Object windowRef, View view) {
    if (view != null) tracker.onViewChanged(windowRef, view, tracker.nodeFactory.getFragmentObserver().values.get(windowRef));
  }

  @Override
  public void onShown(Object windowRef) { tracker.notifyViewShown(windowRef); }

  @Override
  public void onHidden(Object windowRef) { tracker.notifyViewHidden(windowRef); }

  @Override
  public void onRootChanged(Object windowRef) { }
}
