/*
 * A single mutable field records the time of the wrapped task's last run.
 */
package com.apptimize;

/**
 * Keeps when the task it wraps last ran.
 */
class TimeTracker {
    long lastRunTime;
}
