package com.apptimize;

class NodeInitRunnable extends DebugFlags
{
	final ViewNode node;
	final PagerItemCallback walker;

	NodeInitRunnable(PagerItemCallback walker, ViewNode node)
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
