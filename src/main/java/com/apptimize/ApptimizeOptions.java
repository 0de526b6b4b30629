package com.apptimize;

/**
 * Options an app passes to the start of the SDK.
 */
public class ApptimizeOptions {

    /** Log levels in increasing severity. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            return name();
        }
    }
}
