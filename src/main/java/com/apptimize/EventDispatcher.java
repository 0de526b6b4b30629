/*
 * Declares one method that takes an event kind and an arbitrary payload.
 */
package com.apptimize;

/**
 * Records a diagnostic event of the SDK with what it is about.
 */
interface EventDispatcher {
    void dispatch(EventKind kind, Object payload);
}
