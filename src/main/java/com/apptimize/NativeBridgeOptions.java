/*
 * A mutable settings record for a NativeBridge. The constructor copies a timeout, an interval and
 * four flags into non-final fields that package code can change later, while the owning bridge
 * stays fixed.
 */
package com.apptimize;

class NativeBridgeOptions {
    boolean active;
    boolean checkDone;
    boolean enabled;
    long intervalMillis;
    final NativeBridge owner;
    long timeoutMillis;
    boolean verbose;

    NativeBridgeOptions(NativeBridge nativeBridge, long timeoutMillis, long intervalMillis, boolean enabled, boolean verbose, boolean checkDone, boolean active) {
        this.owner = nativeBridge;
        this.timeoutMillis = timeoutMillis;
        this.intervalMillis = intervalMillis;
        this.enabled = enabled;
        this.verbose = verbose;
        this.checkDone = checkDone;
        this.active = active;
    }
}
