package com.apptimize;

import java.util.TimerTask;

class RetryTimerTask extends TimerTask {
    final SocketConnection owner;

    RetryTimerTask(SocketConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(SocketConnection.TAG, new CacheResetTask(this));
    }
}
