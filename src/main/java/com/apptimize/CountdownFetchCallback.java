/*
 * All downloads of one validation share one counter, started at the number of downloads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the downloads of one validation down; the last one tells the refresher. A failed download
 * fails the validation at once when the downloads are required.
 */
class CountdownFetchCallback implements FetchCallback {
    private final AtomicInteger remaining;
    private final Refresher refresher;
    private final FetchMode mode;

    CountdownFetchCallback(BatchSyncListener listener, AtomicInteger remaining, Refresher refresher, FetchMode mode) {
        this.remaining = remaining;
        this.refresher = refresher;
        this.mode = mode;
    }

    @Override
    public void onSuccess() {
        // With three downloads the counter goes 3, 2, 1, 0, and only the call that reaches 0 tells
        // the refresher.
        if (remaining.decrementAndGet() == 0) {
            refresher.onSuccess();
        }
    }

    @Override
    public void onFailure() {
        if (mode == FetchMode.REQUIRED) {
            // Later successes count on from -1 to -2 and below, never 0, so the refresher hears no
            // success after a failure.
            remaining.set(-1);
            refresher.onFailure();
        } else {
            onSuccess();
        }
    }
}
