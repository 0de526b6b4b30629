/*
 * MessengerBridge whose send, value, broadcast and log operations do nothing; only getMessenger
 * does work.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class NoOpMessengerBridge extends MessengerBridge {

    private Messenger messenger = null;

    public NoOpMessengerBridge() {
    }

    @Override
    public Messenger getMessenger() {
        // Created on the first request and reused afterwards; new Handler() binds to the calling
        // thread's Looper, so that first call needs a thread that has one.
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void sendValue(String stateName, long value) {
        // no-op
    }

    @Override
    public void send(Message message) {
        // no-op
    }

    @Override
    public void broadcast(Message message, boolean includeSender) {
        // no-op
    }

    @Override
    public void logEvent(String stateName, String eventName, Object... args) {
        // no-op
    }

}
