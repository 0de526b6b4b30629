package com.apptimize;

class TaskRunnable extends DebugFlags
{
    final Refresher refresher;

    TaskRunnable(Refresher refresher)
    {
        this.refresher = refresher;
    }

    @Override
    public void run()
    {
        refresher.refresh();
    }
}
