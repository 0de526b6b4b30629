/*
 * A task that flushes the tracker's event uploader, doing nothing while the config is disabled or
 * before open has created the uploader.
 */
package com.apptimize;

class SinkFlushTask extends DebugFlags {
    final SdkManager tracker;
    final ConfigHolder environment;

    SinkFlushTask(SdkManager tracker, ConfigHolder environment) {
        this.tracker = tracker;
        this.environment = environment;
    }

    @Override
    public void run() {
        if (!this.environment.getConfig().isEnabled()) {
            return;
        }
        if (tracker.sink != null) {
            tracker.sink.flush();
        }
    }
}
