package com.apptimize;

class CacheResetTask extends DebugFlags {
    final RetryTimerTask scheduler;

    CacheResetTask(RetryTimerTask scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        synchronized (this) {
            scheduler.owner.pendingReset = null;
            scheduler.owner.reset();
        }
    }
}
