/*
 * Runs on the given looper and sends each message to the channel by its what code: registration,
 * session error handling, call relay, lock take and release, and suspend broadcast.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles what the bridges send to the hub: 1 hello, 2 an error, 3 a call, 4 take and 5 give back the lock,
 * 6 suspend.
 */
class ChannelHandler extends Handler {
    private final MessengerSyncChannel channel;

    ChannelHandler(MessengerSyncChannel channel, Looper looper) {
        super(looper);
        this.channel = channel;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                channel.onRegister(message);
                break;
            case 2:
                channel.session.handleError(message);
                break;
            case 3:
                // the others run the call, then the hub checks it against its own state
                channel.broadcast(message, false);
                channel.send(message);
                break;
            case 4:
                channel.handleAcquire(message);
                break;
            case 5:
                channel.handleRelease(message);
                break;
            case 6:
                channel.broadcastSuspend();
                break;
            // Codes outside 1 to 6 are dropped without logging.
            default:
                break;
        }
    }
}
