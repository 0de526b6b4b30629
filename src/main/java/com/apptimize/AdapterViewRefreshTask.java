package com.apptimize;

/**
 * Wraps one AdapterViewNode so that its refresh can be run later as a task.
 */
class AdapterViewRefreshTask extends DebugFlags {


    final AdapterViewNode adapterViewNode;
    final AdapterViewCallback recorder;

    AdapterViewRefreshTask(final AdapterViewCallback recorder, final AdapterViewNode adapterViewNode)
    {
        this.recorder = recorder;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run()
    {
        adapterViewNode.refresh();
    }

}
