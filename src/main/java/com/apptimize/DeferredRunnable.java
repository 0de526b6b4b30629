package com.apptimize;

class DeferredRunnable extends DebugFlags
{
	final ActivityDispatcher dispatcher;
	final DebugFlags val$runnable;

	DeferredRunnable(ActivityDispatcher dispatcher, DebugFlags copyRunnable)
	{

		this.dispatcher = dispatcher;
		this.val$runnable = copyRunnable;
	}

	@Override
	public void run()
	{

		ThreadHelper.runOn(ActivityDispatcher.logTag, new DeferredDispatchTask(this));
	}
}
