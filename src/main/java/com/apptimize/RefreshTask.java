/*
 * Calls refreshState on the client from whichever thread runs this task.
 */
package com.apptimize;

class RefreshTask extends DebugFlags {
    final ApptimizeClient client;

    RefreshTask(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.refreshState();
    }
}
