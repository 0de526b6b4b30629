package com.apptimize;

class PendingStateTask extends DebugFlags {
    final SocketConnection stateMachine;

    PendingStateTask(SocketConnection stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void run() {
        synchronized (stateMachine) {
            if (stateMachine.state == SocketState.PENDING) {
                stateMachine.processPending();
            }
        }
    }
}
