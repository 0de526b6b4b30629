/*
 * Forwards success and failure from a download to the callback of the task held by the given
 * UrlFetchRunnable, reading that task at call time.
 */
package com.apptimize;

/** Hands the end of one download on to its task's callback. */
class UrlFetchCallback implements FetchCallback {
    private final UrlFetchRunnable runnable;

    UrlFetchCallback(UrlFetchRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess() {
        runnable.task.callback.onSuccess();
    }

    @Override
    public void onFailure() {
        runnable.task.callback.onFailure();
    }
}
