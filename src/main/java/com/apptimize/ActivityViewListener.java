package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewListener implements WindowListener {

  final ActivityTracker2 tracker;

  ActivityViewListener(ActivityTracker2 t) {
    this.tracker = t;
  }

  @Override
  public void onActivity(Object windowRef, Activity activity) {
    tracker.recordVisibility(windowRef, activity);
  }

  @Override
  public void onContentChanged(Object windowRef, View v) {
    if (v != null) tracker.onViewChanged(windowRef, v, tracker.configLoader.getFragmentObserver().values.get(windowRef));
  }

  @Override
  public void onShown(Object windowRef) { tracker.notifyViewShown(windowRef); }

  @Override
  public void onHidden(Object windowRef) { tracker.notifyViewHidden(windowRef); }

  @Override
  public void onRootChanged(Object windowRef) { }
}
