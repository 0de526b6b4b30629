/*
 * An exception that holds the ActivityScreenshotter it belongs to; the tagged constructor gives
 * other classes a way to reach the private one.
 */
package com.apptimize;

class CaptureException extends Exception {
    final ActivityScreenshotter owner;

    private CaptureException(ActivityScreenshotter screenshotRecorder) {
        this.owner = screenshotRecorder;
    }

    CaptureException(ActivityScreenshotter screenshotRecorder, AccessTag access) {
        this(screenshotRecorder);
    }
}
