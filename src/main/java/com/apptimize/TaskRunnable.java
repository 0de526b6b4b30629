/*
 * Calls refresh on the stored store when run, deferring it to whatever executes this task.
 */
package com.apptimize;

class TaskRunnable extends DebugFlags
{
    final Store refresher;

    TaskRunnable(Store refresher)
    {
        this.refresher = refresher;
    }

    @Override
    public void run()
    {
        refresher.refresh();
    }
}
