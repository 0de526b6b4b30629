package com.apptimize;

/**
 * Hands out the event database of one store type, made on first use.
 */
interface EventStore {
    EventStore3 get();
}
