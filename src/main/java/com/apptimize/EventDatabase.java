/*
 * Declares the event store's operations: recreate it, get its read view and open a write session.
 */
package com.apptimize;

/**
 * The event database: its read view and its write sessions.
 */
interface EventDatabase {
    void recreate();

    EventReadView getStore();

    StoreSession getSession();
}
