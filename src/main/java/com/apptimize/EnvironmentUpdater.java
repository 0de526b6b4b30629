package com.apptimize;

class EnvironmentUpdater extends DebugFlags {
    final Tracker tracker;
    final ConfigHolder environment;

    EnvironmentUpdater(Tracker tracker, ConfigHolder environment) {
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
