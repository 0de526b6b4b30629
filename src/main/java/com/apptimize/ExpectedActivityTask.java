package com.apptimize;

/**
 * Runs on the thread that ActivityPostTask picks and drains its dispatcher's events for the
 * expected activity.
 */
class ExpectedActivityTask extends DebugFlags {


    final ActivityPostTask task;

    ExpectedActivityTask(final ActivityPostTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.tracker.drainEvents(task.expectedActivity);
    }

}
