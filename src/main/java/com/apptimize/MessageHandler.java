/*
 * Forwards each message, with its ConfigHolder, straight to the controller's onMessage.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands the messages of an attached EventSource to its SyncController.
 */
class MessageHandler {
    final SyncController controller;

    /**
     * The AccessTag is not kept.
     */
    MessageHandler(SyncController controller, AccessTag access) {
        this.controller = controller;
    }

    void handle(JSONObject message, ConfigHolder context) {
        controller.onMessage(message, context);
    }
}
