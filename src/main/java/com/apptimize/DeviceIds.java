/*
 * Keeps the device id in one volatile static field, next to small static helpers for null-aware
 * equality, counting non-null arguments, wall-clock time, reading a file and switching the active
 * Store. The id is read and written without locking, so readers on any thread see the last value
 * passed to setDeviceId.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device's id and the SDK's small static helpers.
 */
final class DeviceIds {
    private static volatile String deviceId;

    private DeviceIds() {
    }

    static String getDeviceId() {
        return deviceId;
    }

    static void setDeviceId(String id) {
        deviceId = id;
    }

    /** The id that this device goes by in test groups: the device id. */
    static String getCurrentId() {
        return deviceId;
    }

    /** The file's content as UTF-8, or null when it can't be read. */
    static String readFile(File file) {
        try {
            // Any failure, from a missing file to a decoding problem, is caught below and turned
            // into null.
            return new String(CodecUtils.readAll(new FileInputStream(file)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static boolean equal(Object a, Object b) {
        // Two nulls count as equal, and a null first argument never equals a non-null second one.
        return a == null ? b == null : a.equals(b);
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long elapsedSince(long startNanos, long nowNanos) {
        // Plain subtraction: a start of 1000 and a current reading of 4500 give 3500.
        return nowNanos - startNanos;
    }

    /** Makes the store the active one and hands it back. */
    static Store pickStore(AtomicReference<Store> active, Store store) {
        active.set(store);
        return store;
    }

    static String describeThrowable(Throwable throwable) {
        return throwable.toString();
    }
}
