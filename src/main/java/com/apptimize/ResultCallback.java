/*
 * Each callback counts the shared latch down once. On failure, validated is cleared before the
 * count down, so a thread returning from await sees false. The runner argument is not stored.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Counts a validator's answer down; a failure marks the whole validation failed. */
class ResultCallback implements Refresher {
    private final CountDownLatch latch;
    private final AtomicBoolean validated;

    ResultCallback(EventQueueRunner runner, CountDownLatch latch, AtomicBoolean validated) {
        this.latch = latch;
        this.validated = validated;
    }

    @Override
    public void onSuccess() {
        latch.countDown();
    }

    @Override
    public void onFailure() {
        validated.set(false);
        latch.countDown();
    }
}
