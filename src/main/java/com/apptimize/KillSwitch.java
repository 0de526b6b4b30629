/*
 * Static entry point that disables the SDK by delegating to Apptimize.disable.
 */
package com.apptimize;

public class KillSwitch {
    public static void disableSdk() {
        Apptimize.disable();
    }
}
