/*
 * Wraps another ActivityListener so each resume callback reaches it only while the ConfigCache
 * guard does not report enabled; a null guard never blocks a call. If the guard reports enabled
 * once the delegate returns, KillSwitch.disableSdk is called.
 */
package com.apptimize;

import android.app.Activity;

/**
 * An ActivityListener that checks {@link ConfigCache} before delegating its calls
 */
class ActivityCallbackGuard implements ActivityListener {

    private final ActivityListener delegate;
    private final ConfigCache guard;

    public ActivityCallbackGuard(ConfigCache guard, ActivityListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onResume() {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onResume();
        // Checked again after the delegate returns, so a guard that became enabled during the call
        // disables the SDK at once.
        if (guard != null && guard.isEnabled()) {
            KillSwitch.disableSdk();
        }
    }

    @Override
    public void onResumeActivity(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        delegate.onResumeActivity(activity);
        if (guard != null && guard.isEnabled()) {
            KillSwitch.disableSdk();
        }
    }
}
