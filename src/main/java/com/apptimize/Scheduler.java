package com.apptimize;

import java.util.TimerTask;

class Scheduler extends TimerTask {
    final SocketConnection owner;

    Scheduler(SocketConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(SocketConnection.TAG, new CacheResetTask(this));
    }
}
