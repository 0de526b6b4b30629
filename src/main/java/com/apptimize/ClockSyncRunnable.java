package com.apptimize;

class ClockSyncRunnable extends DebugFlags
{
    final TimeTracker tracker;
    final ApptimizeClock val$apptimizeClock;
    final DebugFlags val$runnable;

    ClockSyncRunnable(TimeTracker timeTracker, ApptimizeClock apptimizeClock, DebugFlags runnable)
    {
        this.tracker = timeTracker;
        this.val$apptimizeClock = apptimizeClock;
        this.val$runnable = runnable;
    }

    @Override
    public void run()
    {
        synchronized (tracker) {
            tracker.lastRunTime = val$apptimizeClock.now();
        }

        val$runnable.run();
    }

}
