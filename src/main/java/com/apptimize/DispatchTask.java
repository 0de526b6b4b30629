/*
 * A task that, when run, passes its one stored Message to ServiceBridge.sendMessage, together with
 * the bridge it was built with.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends one message of the bridge to the service.
 */
class DispatchTask extends DebugFlags {
    private final ServiceBridge bridge;
    private final Message message;

    DispatchTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        ServiceBridge.sendMessage(bridge, message);
    }
}
