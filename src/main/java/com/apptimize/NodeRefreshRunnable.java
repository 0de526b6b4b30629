package com.apptimize;

class NodeRefreshRunnable extends DebugFlags
{
    final NodeRefresher refresher;
    final ViewNode val$node;

    NodeRefreshRunnable(NodeRefresher refresher, ViewNode node)
    {
        this.refresher = refresher;
        this.val$node = node;
    }

    @Override
    public void run()
    {
        val$node.refresh();
    }
}
