package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchTimeoutRunnable extends DebugFlags
{
    final SessionEventUploader uploader;
    final CountDownLatch val$latch;

    LatchTimeoutRunnable(SessionEventUploader sessionEventUploader, CountDownLatch latch)
    {

        this.uploader = sessionEventUploader;
        this.val$latch = latch;
    }

    @Override
    public void run()
    {
        try {

            uploader.ensureHandlerThread();
            val$latch.await(1, TimeUnit.SECONDS);
            uploader.flushLatch.compareAndSet(val$latch, null);
        } catch (InterruptedException e) {

            Thread.currentThread().interrupt();
        }
    }
}
