package com.apptimize;

class CaptureException extends Exception {
    final ScreenshotRecorder owner;

    private CaptureException(ScreenshotRecorder screenshotRecorder) {
        this.owner = screenshotRecorder;
    }

    /* synthetic */ CaptureException(ScreenshotRecorder screenshotRecorder, Placeholder access) {
        this(screenshotRecorder);
    }
}
