package com.apptimize;

/**
 * The event database: its read view and its write sessions.
 */
interface EventStore3 {
    void recreate();

    EventStore2 getStore();

    StoreSession getSession();
}
