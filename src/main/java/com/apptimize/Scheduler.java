package com.apptimize;

import java.util.TimerTask;

class Scheduler extends TimerTask {
    final SocketConnection owner;

    Scheduler(SocketConnection stateMachine) {
        this.owner = stateMachine;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(SocketConnection.TAG, new CacheResetTask(this));
    }
}
