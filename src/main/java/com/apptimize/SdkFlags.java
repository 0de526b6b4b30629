package com.apptimize;

/**
 * Switches of the SDK's runtime.
 */
public final class SdkFlags {
    private SdkFlags() {
    }

    /** Throwables logged outside internal mode keep only their top frame. */
    static boolean shouldTrimStackTraces() {
        return true;
    }
}
