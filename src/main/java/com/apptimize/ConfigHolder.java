package com.apptimize;

/**
 * The SDK-wide context that the client creates at the start and hands to its parts
 * (also reached as the environment and the sync context).
 */
public class ConfigHolder {
    private static final String TAG = ConfigHolder.class.getSimpleName();

    private final SdkManager eventTracker = new SdkManager();

    SdkManager getEventTracker() {
        return eventTracker;
    }

    ConfigHolder getLock() {
        return this;
    }

    ConfigHolder getTaskScheduler() {
        return this;
    }

    ReadyGate createTask(Runnable callback) {
        return new ReadyGate(callback);
    }

    synchronized void runLocked(Runnable task) {
        ThreadHelper.runOn(TAG, task);
    }
}
