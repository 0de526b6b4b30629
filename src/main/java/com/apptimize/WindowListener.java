/*
 * Callbacks for windows inside an Activity, keyed by windowRef: which activity owns one, its
 * content view, when it shows or hides, and root changes.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Hears of the windows inside an Activity (fragments): whose they are, their view, and when they show.
 */
interface WindowListener {
    void onActivity(Object windowRef, Activity activity);

    void onContentChanged(Object windowRef, View view);

    void onShown(Object windowRef);

    void onHidden(Object windowRef);

    void onRootChanged(Object windowRef);
}
