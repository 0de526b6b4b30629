/*
 * Lists the kinds an event log record can have; EventLogRecord writes each constant's name as the
 * record's type, so the names are part of the stored format.
 */
package com.apptimize;

/**
 * The kind of a record of the event log.
 */
public enum EventType {
    OBJECT_EVENT,
    RANGE_EVENT,
    // Recorded once however often it comes in a row.
    COLLAPSIBLE,
    // The one kind whose record may change the attributes.
    ATTRIBUTE_UPDATE,
    NEW_SESSION,
    SESSION_TRANSITION,
    LIMIT,
    BATCH_RESPONSE
}
