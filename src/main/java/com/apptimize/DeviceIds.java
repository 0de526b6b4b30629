package com.apptimize;

/**
 * Static helpers for ids and values that the SDK shares.
 */
public final class DeviceIds {
    // The id that the current user or device goes by; the start sets it.
    static volatile String currentId;

    private DeviceIds() {
    }

    public static String getCurrentId() {
        return currentId;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
