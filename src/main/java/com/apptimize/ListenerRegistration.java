/*
 * A single callback, onRemove, run to undo one registration.
 */
package com.apptimize;

/**
 * Removes a lifecycle listener that was registered.
 */
public interface ListenerRegistration {
    void onRemove();
}
