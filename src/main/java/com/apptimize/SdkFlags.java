package com.apptimize;

/**
 * Switches of the SDK's runtime.
 */
public final class SdkFlags {
    // Set while the SDK itself is inside a block that its hooks must not see.
    private static final ThreadLocal<Boolean> helperActive = new ThreadLocal<>();

    public static int mode;

    private SdkFlags() {
    }

    /** Throwables logged outside internal mode keep only their top frame. */
    static boolean shouldTrimStackTraces() {
        return true;
    }

    /** Enters the SDK's helper block on this thread; false when it is already inside one. */
    static boolean tryStartHelper() {
        if (Boolean.TRUE.equals(helperActive.get())) {
            return false;
        }
        helperActive.set(true);
        return true;
    }

    static void stopHelper() {
        helperActive.remove();
    }
}
