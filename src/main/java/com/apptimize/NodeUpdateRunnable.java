package com.apptimize;

class NodeUpdateRunnable extends DebugFlags
{
	final NodeUpdater updater;
	final ViewNode val$node;

	NodeUpdateRunnable(NodeUpdater nodeUpdater, ViewNode node)
	{
		this.updater = nodeUpdater;
		this.val$node = node;
	}

	@Override
	public void run()
	{
		val$node.update();
	}
}
