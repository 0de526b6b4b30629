/*
 * Relays every onStateChanged call straight to the SyncController's sendResultKeys, on the
 * caller's thread.
 */
package com.apptimize;

/**
 * Tells the dashboard the current result keys whenever the state that the link reports changes.
 */
class StateListener {
    final SyncController controller;

    StateListener(SyncController controller, AccessTag access) {
        this.controller = controller;
    }

    void onStateChanged() {
        controller.sendResultKeys();
    }
}
