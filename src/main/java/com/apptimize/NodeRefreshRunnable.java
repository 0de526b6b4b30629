/*
 * Calls refresh on the stored view node when run, so the refresh happens whenever and wherever
 * this task is executed.
 */
package com.apptimize;

class NodeRefreshRunnable extends DebugFlags
{
    final NodeRefresher refresher;
    final ViewNode node;

    NodeRefreshRunnable(NodeRefresher refresher, ViewNode node)
    {
        this.refresher = refresher;
        this.node = node;
    }

    @Override
    public void run()
    {
        node.refresh();
    }
}
