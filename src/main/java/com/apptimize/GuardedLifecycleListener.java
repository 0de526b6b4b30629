/*
 * Forwards app visibility and activity start events to a delegate unless the guard reports
 * enabled. Each callback checks the guard before and after delegating and disables the SDK through
 * KillSwitch if the guard became enabled during the delegate call. A null guard lets every event
 * through and never triggers the kill switch.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements AppVisibilityListener
{
    private final ConfigCache guard;
    private final AppVisibilityListener delegate;

    public GuardedLifecycleListener(ConfigCache guard, AppVisibilityListener delegate)
    {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onBackground()
    {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onBackground();
        // Checked again because the delegate call may change the guard's state; this post-check is
        // the only way disableSdk is reached.
        if (guard != null && guard.isEnabled()) {
            KillSwitch.disableSdk();
        }
    }

    @Override
    public void onForeground(Activity activity)
    {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onForeground(activity);
        if (guard != null && guard.isEnabled()) {
            KillSwitch.disableSdk();
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (guard != null && guard.isEnabled()) {
            return;
        }

        delegate.onActivityStarted(activity);
        if (guard != null && guard.isEnabled()) {
            KillSwitch.disableSdk();
        }
    }
}
