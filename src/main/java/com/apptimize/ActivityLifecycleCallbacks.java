/*
 * Mirrors the platform's Activity lifecycle callbacks without their Bundle arguments, one method
 * for each step from creation to destruction.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The SDK's own Activity lifecycle listener.
 */
interface ActivityLifecycleCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
