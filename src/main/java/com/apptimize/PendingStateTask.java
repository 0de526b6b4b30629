/*
 * Holds the connection's lock and runs processPending only if the state is still PENDING at that
 * moment, so an earlier state change skips the work.
 */
package com.apptimize;

class PendingStateTask extends DebugFlags {
    final SocketConnection connection;

    PendingStateTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection) {
            if (connection.state == SocketState.PENDING) {
                connection.processPending();
            }
        }
    }
}
