/*
 * A volatile flag, set when a connection opens and cleared at the start, on a response, and at the
 * finish.
 */
package com.apptimize;

/**
 * Whether a connection attempt holds an open connection to the server.
 */
class ConnectionState {
    private volatile boolean connected;

    void markConnected() {
        connected = true;
    }

    void markFinished() {
        connected = false;
    }
}
