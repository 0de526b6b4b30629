package com.apptimize;

/**
 * Debug switches, all off in a release run.
 */
final class RetryCounter {
    static boolean serializationChecksEnabled;
    static boolean forceFormat;

    private RetryCounter() {
    }
}
