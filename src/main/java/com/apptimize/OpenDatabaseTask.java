/*
 * Forces the event database to open on whatever thread runs the task, then lowers the helper's
 * opening flag.
 */
package com.apptimize;

/**
 * Opens the event database off the caller's thread.
 */
class OpenDatabaseTask extends DebugFlags {
    private final EventDatabaseHelper helper;

    OpenDatabaseTask(EventDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        try {
            helper.getInitializedDatabase();
        } finally {
            // Cleared in finally, so a failed open still lets a later attempt start.
            helper.opening.set(false);
        }
    }
}
