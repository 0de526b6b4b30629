/*
 * Serves as the SDK-wide context. One object answers for identity, settings, lock, scheduler and
 * clock by returning itself. It also owns the single worker thread, the event tracker and the
 * method bindings. Screenshots and the latest enrollment state live in volatile fields, so other
 * threads see updates without locking.
 */
package com.apptimize;

import java.util.concurrent.Executors;

/**
 * The SDK-wide context that the client creates at the start and hands to its parts
 * (also reached as the environment and the sync context).
 */
public class ConfigHolder implements ApptimizeClock, ScreenCapture {
    private static final String TAG = ConfigHolder.class.getSimpleName();

    /**
     * A single daemon thread runs tasks in submission order and does not keep the process alive.
     */
    private final Dispatcher worker = new Dispatcher(Executors.newSingleThreadExecutor(new DaemonThreadFactory()));
    private final SdkManager eventTracker = new SdkManager(this);
    private final Session bindings = new Session();
    volatile String appKey;
    volatile EnrollmentState config;
    volatile ScreenCapture screenCapture;

    SdkManager getEventTracker() {
        return eventTracker;
    }

    /** The state that the latest processed metadata gave, or null before the first. */
    EnrollmentState getConfig() {
        return config;
    }

    /** What takes a screenshot: the recorder, once the view tracking (made after the dashboard link) has made it. */
    ScreenCapture getScreenCapture() {
        // Returning this sends callers through capture(), which does nothing until screenCapture
        // is set.
        return this;
    }

    @Override
    public void capture() {
        // The volatile field is read once, so a concurrent reset between the null check and the
        // call can't matter.
        ScreenCapture recorder = screenCapture;
        if (recorder != null) {
            recorder.capture();
        }
    }

    /** The recorder of the session's events, which numbers them. */
    SessionEventUploader getSessionInfo() {
        return eventTracker.sink;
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

    /** The SDK's worker: one thread that runs its record and upload tasks in order. */
    Dispatcher threading() {
        return worker;
    }

    /** The switches of the SDK's work in this process. */
    ConfigHolder getSettings() {
        return this;
    }

    /** Whether this process does the SDK's work itself; no other process takes it over in this build. */
    boolean isEnabled() {
        return true;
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

    /**
     * Synchronized on this, so tasks passed here never overlap each other.
     */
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
        // Wall-clock milliseconds since the epoch, so the value can jump when the device clock
        // changes.
        return System.currentTimeMillis();
    }
}
