package com.apptimize;

class LogTask extends DebugFlags {
    final ApptimizeClient client;

    LogTask(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ThreadHelper.runOnMain(ApptimizeClient.TAG, new PendingActionsTask(this));
    }
}
