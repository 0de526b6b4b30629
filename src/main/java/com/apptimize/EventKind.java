package com.apptimize;

/**
 * The kind of an event that the SDK reports.
 */
public enum EventKind {
    PRIMARY, SECONDARY, FALLBACK;

    public String getKey() {
        return name();
    }
}
