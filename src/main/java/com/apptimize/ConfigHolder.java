package com.apptimize;

/**
 * The SDK-wide context that the client creates at the start and hands to its parts
 * (also reached as the environment and the sync context).
 */
public class ConfigHolder implements ApptimizeClock {
    private static final String TAG = ConfigHolder.class.getSimpleName();

    private final SdkManager eventTracker = new SdkManager();
    private final Session bindings = new Session();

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

    /** The bound methods of this SDK instance. */
    Session getBindings() {
        return bindings;
    }

    ApptimizeClock getClock() {
        return this;
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
