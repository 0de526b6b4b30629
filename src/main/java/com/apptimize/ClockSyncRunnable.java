/*
 * Stamps the tracker's lastRunTime with the clock's current time, then runs the wrapped task.
 */
package com.apptimize;

class ClockSyncRunnable extends DebugFlags
{
    final TimeTracker tracker;
    final ApptimizeClock clock;
    final DebugFlags task;

    ClockSyncRunnable(TimeTracker timeTracker, ApptimizeClock clock, DebugFlags task)
    {
        this.tracker = timeTracker;
        this.clock = clock;
        this.task = task;
    }

    @Override
    public void run()
    {
        // The stamp is written under the tracker's monitor and before the task starts, so
        // lastRunTime records when the run began, not when it ended.
        synchronized (tracker) {
            tracker.lastRunTime = clock.now();
        }

        task.run();
    }

}
