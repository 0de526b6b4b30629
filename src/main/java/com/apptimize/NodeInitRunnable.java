/*
 * Calls refresh on the stored view node when run, deferring the refresh to whatever thread
 * executes this task.
 */
package com.apptimize;

class NodeInitRunnable extends DebugFlags
{
	final ViewNode node;
	final PagerItemCallback callback;

	NodeInitRunnable(PagerItemCallback callback, ViewNode node)
	{
		this.callback = callback;
		this.node = node;
	}

	@Override
	public void run()
	{
		node.refresh();
	}
}
