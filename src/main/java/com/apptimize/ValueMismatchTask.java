/*
 * Logs a warning that names the value and shows the local and hub numbers; it changes no state.
 */
package com.apptimize;

/**
 * Runs when a bound value stayed different from the hub's: it reports the difference.
 */
class ValueMismatchTask extends DebugFlags {
    private static final String TAG = ValueMismatchTask.class.getSimpleName();

    private final String name;
    private final long remoteValue;
    private final long localValue;

    ValueMismatchTask(ServiceBridge bridge, String name, long remoteValue, long localValue) {
        this.name = name;
        this.remoteValue = remoteValue;
        this.localValue = localValue;
    }

    @Override
    public void run() {
        // Example: name "x", local 3 and remote 5 give "value of x is 3 here and 5 in the hub".
        ApptimizeLog.warning(TAG, "value of " + name + " is " + localValue + " here and " + remoteValue + " in the hub");
    }
}
