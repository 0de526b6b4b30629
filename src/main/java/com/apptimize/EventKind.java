/*
 * Names the kinds of diagnostic events that the SDK dispatches about itself.
 */
package com.apptimize;

/**
 * The key of an event that the SDK records about itself.
 */
public enum EventKind {
    PRIMARY, SECONDARY, FALLBACK,
    CERTIFICATE, PREVIOUS_RUN_RECORD, SDK_DISABLED, REFERENCE_MISMATCH, TRACK_MISMATCH, SETTINGS_CHECKSUM_ERROR;

    /**
     * The key is the constant's name, so renaming a constant changes the key it is recorded under.
     */
    public String getKey() {
        return name();
    }
}
