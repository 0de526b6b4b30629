/*
 * Counts down the given latch while holding the uploader's monitor, so the release is ordered with
 * any other code that synchronizes on that uploader.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchReleaser extends DebugFlags {
    final SessionEventUploader uploader;
    final CountDownLatch latch;

    LatchReleaser(SessionEventUploader uploader, CountDownLatch latch) {
        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (uploader) {
            latch.countDown();
        }
    }
}
