/*
 * Declares one getter that returns an EventDatabase.
 */
package com.apptimize;

/**
 * Hands out the event database of one store type, made on first use.
 */
interface EventDatabaseProvider {
    EventDatabase get();
}
