package com.apptimize;

import java.util.TimerTask;

class Scheduler extends TimerTask {
    final StateMachine owner;

    Scheduler(StateMachine stateMachine) {
        this.owner = stateMachine;
    }

    @Override
    public void run() {
        MainThreadPoster.post(StateMachine.handler, new CacheResetTask(this));
    }
}
