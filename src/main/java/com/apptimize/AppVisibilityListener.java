/*
 * Receives the app's visibility changes: going to the background, returning to the foreground with
 * an Activity, and an Activity starting.
 */
package com.apptimize;

import android.app.Activity;

/**
 * What the lifecycle tracker tells its listeners: the app went to background, came back to
 * the foreground, or had its first Activity started.
 */
public interface AppVisibilityListener {
    void onBackground();

    void onForeground(Activity activity);

    void onActivityStarted(Activity activity);
}
