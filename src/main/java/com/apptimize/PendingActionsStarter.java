/*
 * When run, it hands a PendingActionsTask for its client to ThreadHelper.runOn under
 * ApptimizeClient's tag, and does nothing else itself.
 */
package com.apptimize;

class PendingActionsStarter extends DebugFlags {
    final ApptimizeClient client;

    PendingActionsStarter(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(ApptimizeClient.TAG, new PendingActionsTask(this));
    }
}
