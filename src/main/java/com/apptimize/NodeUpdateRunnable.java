/*
 * Calls updateState on the stored view node when run, so the update happens on the thread that
 * executes this task.
 */
package com.apptimize;

class NodeUpdateRunnable extends DebugFlags
{
	final ViewEventCallback updater;
	final ViewNode node;

	NodeUpdateRunnable(ViewEventCallback nodeUpdater, ViewNode node)
	{
		this.updater = nodeUpdater;
		this.node = node;
	}

	@Override
	public void run()
	{
		node.updateState();
	}
}
