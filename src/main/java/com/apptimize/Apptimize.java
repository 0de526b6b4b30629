package com.apptimize;

/**
 * The public entry point of the SDK that an app calls.
 */
public class Apptimize {
    public static boolean F;
    public static boolean branchFlag;
    public static boolean controlFlag;

    public enum UnenrollmentReason {
        EXPERIMENT_STOPPED, EXPERIMENT_WINNER_SELECTED, VARIANT_CHANGED, OTHER
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
