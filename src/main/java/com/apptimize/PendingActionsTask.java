package com.apptimize;

class PendingActionsTask extends DebugFlags {
    final PendingActionsStarter logTask;

    PendingActionsTask(PendingActionsStarter logTask) {
        this.logTask = logTask;
    }

    @Override
    public void run() {
        int breakFlag = Flags.breakFlag;
        for (PendingAction action : logTask.client.pendingActions) {
            action.execute();
            if (breakFlag != 0) {
                break;
            }
        }
    }
}
