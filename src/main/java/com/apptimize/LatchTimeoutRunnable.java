/*
 * Waits up to one second for a flush latch on the uploader's handler thread, then clears the
 * uploader's flushLatch slot if it still holds this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchTimeoutRunnable extends DebugFlags
{
    final SessionEventUploader uploader;
    final CountDownLatch latch;

    LatchTimeoutRunnable(SessionEventUploader uploader, CountDownLatch latch)
    {

        this.uploader = uploader;
        this.latch = latch;
    }

    @Override
    public void run()
    {
        try {

            uploader.ensureHandlerThread();
            latch.await(1, TimeUnit.SECONDS);
            // compareAndSet clears the slot only when it still holds this latch, so a newer latch
            // stored meanwhile is kept; this runs whether the wait finished or timed out.
            uploader.flushLatch.compareAndSet(latch, null);
        } catch (InterruptedException e) {

            // Restores the interrupt flag; the latch slot is left unchanged on this path.
            Thread.currentThread().interrupt();
        }
    }
}
