/*
 * A static no-op with a private constructor, so calls to report return without effect.
 */
package com.apptimize;

/**
 * Where the SDK's non-local log lines go beyond logcat. There is no remote log sink for it to
 * hand them to, so it keeps none.
 */
final class RemoteReporter {
    private RemoteReporter() {
    }

    /**
     * Every argument, null included, is accepted and dropped.
     */
    static void report(String levelTag, String tag, String message, Throwable throwable) {
    }
}
