/*
 * A single no-argument report call with no result.
 */
package com.apptimize;

public interface Reporter {
    void report();
}
