/*
 * Forwards socket messages to the controller along with the controller's own context, and marks it
 * disconnected when the socket closes.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Carries what the dashboard socket reports back to its SyncController.
 */
class ConnectionCallbacks {
    final SyncController controller;

    ConnectionCallbacks(SyncController controller, AccessTag access) {
        this.controller = controller;
    }

    void onMessage(JSONObject message) {
        controller.onMessage(message, controller.context);
    }

    void onClosed() {
        SyncController.setConnected(controller, false);
    }
}
