/*
 * Holds static debug and test switches that other SDK code reads; each starts as false or zero,
 * and the class cannot be instantiated.
 */
package com.apptimize;

/**
 * Debug switches, all off in a release run.
 */
final class DebugSwitches {
    static boolean serializationChecksEnabled;
    static boolean forceFormat;
    static boolean useSdkStorageDir;
    static boolean threadChecksEnabled;
    // Also logs the property failures that are otherwise quiet.
    static boolean verbose;
    // When set above zero, the call to getPackageInfo that counts it down to zero fails.
    static int packageInfoCallsUntilFailure;

    private DebugSwitches() {
    }
}
