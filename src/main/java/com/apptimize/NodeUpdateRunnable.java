package com.apptimize;

class NodeUpdateRunnable extends DebugFlags
{
	final ViewEventCallback updater;
	final ViewNode val$node;

	NodeUpdateRunnable(ViewEventCallback nodeUpdater, ViewNode node)
	{
		this.updater = nodeUpdater;
		this.val$node = node;
	}

	@Override
	public void run()
	{
		val$node.updateState();
	}
}
