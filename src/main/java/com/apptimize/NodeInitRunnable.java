package com.apptimize;

class NodeInitRunnable extends DebugFlags
{
	final ViewNode val$node;
	final NodeTreeWalker walker;

	NodeInitRunnable(NodeTreeWalker walker, ViewNode node)
	{
		this.walker = walker;
		this.val$node = node;
	}

	@Override
	public void run()
	{
		val$node.refresh();
	}
}
