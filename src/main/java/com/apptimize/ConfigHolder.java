package com.apptimize;

/**
 * The SDK-wide context that the client creates at the start and hands to its parts
 * (also reached as the environment and the sync context).
 */
public class ConfigHolder {
    private static final String TAG = ConfigHolder.class.getSimpleName();

    private final SdkManager eventTracker = new SdkManager();
    volatile String appKey;
    volatile ExperimentConfig2 config;
    volatile ScreenCapture screenCapture;

    SdkManager getEventTracker() {
        return eventTracker;
    }

    /** The state that the latest processed metadata gave, or null before the first. */
    ExperimentConfig2 getConfig() {
        return config;
    }

    /** The screenshot recorder, once the view tracking has made it. */
    ScreenCapture getScreenCapture() {
        return screenCapture;
    }

    ConfigHolder getIdentity() {
        return this;
    }

    String getAppKey() {
        return appKey;
    }

    String getDeviceDescription() {
        return AppEnvironment.getDeviceDescription();
    }

    String getDeviceKey() {
        return DeviceIds.getDeviceId();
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
