/*
 * Forwards lifecycle events to ApptimizeManager: a foreground restarts it and then notifies, while
 * an activity start only notifies.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Brings pairing up to date as the app comes to the foreground: a code made while the app was away
 * starts its registration, and the dashboard link learns the pairing state.
 */
class PairingListener implements AppVisibilityListener {
    final ApptimizeManager manager;

    PairingListener(ApptimizeManager manager, AccessTag access) {
        this.manager = manager;
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground(Activity activity) {
        // restart runs before notifyListener, so the listener hears the state as restart left it.
        manager.restart();
        manager.notifyListener();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        manager.notifyListener();
    }
}
