/*
 * A TimerTask whose run only hands a ReconnectTask to ThreadHelper.runOn under SocketConnection's
 * tag, so the reconnect work does not run on the timer's thread.
 */
package com.apptimize;

import java.util.TimerTask;

class RetryTimerTask extends TimerTask {
    final SocketConnection connection;

    RetryTimerTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(SocketConnection.TAG, new ReconnectTask(this));
    }
}
