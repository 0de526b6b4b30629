/*
 * A single-method callback; each implementation chooses how to take the screenshot.
 */
package com.apptimize;

/** Takes a screenshot for the dashboard when it asks for one. */
interface ScreenCapture {
    void capture();
}
