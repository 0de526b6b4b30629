/*
 * Forwards app visibility events to the owning client, doing nothing while its disabled flag is
 * set; every event notifies the activity monitor, and going to background also notifies the
 * background handler and then the client, in that order.
 */
package com.apptimize;

import android.app.Activity;

class AppLifecycleListener implements AppVisibilityListener {

    final ApptimizeClient owner;

    AppLifecycleListener(ApptimizeClient owner) {
        this.owner = owner;
    }

    @Override
    public void onBackground() {
        if (owner.disabled.get()) {
            return;
        }
        owner.activityMonitor.onAppBackground();
        owner.backgroundHandler.onBackground();
        owner.handleBackground();
    }

    @Override
    public void onForeground(Activity activity) {
        if (owner.disabled.get()) {
            return;
        }
        owner.activityMonitor.onActivityEvent();
        // Requests a foreground update unless explicit enabling is required and this activity is
        // not explicitly enabled.
        if (!owner.explicitEnableRequired
                || AppEnvironment.isExplicitlyEnabled(activity)) {
            owner.requestUpdate(UpdateReason.FOREGROUND);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (owner.disabled.get()) {
            return;
        }
        owner.activityMonitor.onActivityEvent();
    }

}
