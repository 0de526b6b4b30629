package com.apptimize;

class NodeInitRunnable extends DebugFlags
{
	final ViewNode node;
	final NodeTreeWalker walker;

	NodeInitRunnable(NodeTreeWalker walker, ViewNode node)
	{
		this.walker = walker;
		this.node = node;
	}

	@Override
	public void run()
	{
		node.refresh();
	}
}
