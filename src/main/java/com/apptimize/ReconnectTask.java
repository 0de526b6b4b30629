/*
 * Clears the connection's pending retry and then resets the connection. It is run off the timer
 * thread by RetryTimerTask.
 */
package com.apptimize;

class ReconnectTask extends DebugFlags {
    final RetryTimerTask timerTask;

    ReconnectTask(RetryTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        synchronized (this) {
            // Cleared before reset, so reset runs with no retry recorded as pending.
            timerTask.connection.pendingRetry = null;
            timerTask.connection.reset();
        }
    }
}
