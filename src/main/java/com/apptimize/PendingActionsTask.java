/*
 * Executes the client's pending actions, reached through the starter, in list order; a nonzero
 * Flags.breakFlag, read once, stops the loop after the first action.
 */
package com.apptimize;

class PendingActionsTask extends DebugFlags {
    final PendingActionsStarter starter;

    PendingActionsTask(PendingActionsStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        int breakFlag = Flags.breakFlag;
        for (PendingAction action : starter.client.pendingActions) {
            action.execute();
            if (breakFlag != 0) {
                break;
            }
        }
    }
}
