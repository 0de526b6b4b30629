/*
 * Exposes the current time in milliseconds through a single method.
 */
package com.apptimize;

/**
 * A time source in milliseconds.
 */
public interface ApptimizeClock {
    long now();
}
