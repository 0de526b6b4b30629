/*
 * Holds one lazily created HandlerThread named after this class; getInstance is synchronized, so
 * concurrent first calls still create and start only one thread, and it is started before it is
 * returned.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The background thread whose looper handles the messages between the processes.
 */
class HandlerSource extends HandlerThread {
    private static HandlerSource instance;

    private HandlerSource() {
        super(HandlerSource.class.getSimpleName());
    }

    static synchronized HandlerSource getInstance() {
        if (instance == null) {
            instance = new HandlerSource();
            instance.start();
        }
        return instance;
    }
}
