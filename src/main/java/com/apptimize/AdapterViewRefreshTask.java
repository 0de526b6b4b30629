package com.apptimize;

class AdapterViewRefreshTask extends DebugFlags {


    final AdapterViewNode adapterViewNode;
    final AdapterViewRecorder recorder;

    AdapterViewRefreshTask(final AdapterViewRecorder recorder, final AdapterViewNode adapterViewNode)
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
