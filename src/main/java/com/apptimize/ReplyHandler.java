/*
 * A Handler that turns the hub's message codes into calls on its ServiceBridge; any other code is
 * dropped.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles what the hub sends to a bridge: 1 the ack of its hello, 2 a value, 3 a call to run, 4 the lock.
 */
class ReplyHandler extends Handler {
    private final ServiceBridge bridge;

    ReplyHandler(ServiceBridge bridge, Looper looper) {
        // The looper passed in decides which thread runs handleMessage.
        super(looper);
        this.bridge = bridge;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                bridge.onBound();
                break;
            case 2:
                bridge.handleValueChanged(message);
                break;
            case 3:
                bridge.handleTrackResult(message);
                break;
            case 4:
                // Code 4 is ignored while no listener is set.
                if (bridge.listener != null) {
                    bridge.listener.onErrorsReported();
                }
                break;
            default:
                break;
        }
    }
}
