/*
 * A single no-argument callback with no result; any state it needs lives in the implementing
 * object.
 */
package com.apptimize;

/**
 * An action that waits on the client until it is replayed on the main thread.
 */
public interface PendingAction {
    void execute();
}
