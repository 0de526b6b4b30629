/*
 * Receives resume calls, either bare or naming the resumed Activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A resume listener that {@link ActivityCallbackGuard} guards.
 */
public interface ActivityListener {
    void onResume();

    void onResumeActivity(Activity activity);
}
