package com.apptimize;

class EnvironmentUpdater extends DebugFlags {
    final Tracker tracker;
    final Environment environment;

    EnvironmentUpdater(Tracker tracker, Environment environment) {
        this.tracker = tracker;
        this.environment = environment;
    }

    @Override
    public void run() {
        if (!this.environment.getConfig().isEnabled()) {
            return;
        }
        if (tracker.flusher != null) {
            tracker.flusher.flush();
        }
    }
}
