package com.apptimize;

class LogTask extends DebugFlags {
    final ApptimizeClient client;

    LogTask(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        ThreadHelper.runOn(ApptimizeClient.TAG, new PendingActionsTask(this));
    }
}
