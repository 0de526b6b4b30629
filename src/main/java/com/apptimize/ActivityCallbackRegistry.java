/*
 * Wraps an Application so the SDK can register a platform Activity lifecycle listener on it; each
 * register call adds one more listener.
 */
package com.apptimize;

import android.app.Application;

/**
 * Where the app's Activity lifecycle callbacks are registered.
 */
class ActivityCallbackRegistry {
    private final Application application;

    ActivityCallbackRegistry(Application application) {
        this.application = application;
    }

    void register(Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
