/*
 * When run, posts a DeferredDispatchTask built from this object through ThreadHelper.runOn under
 * the dispatcher's log tag instead of running the task here.
 */
package com.apptimize;

class DeferredRunnable extends DebugFlags
{
	final ActivityDispatcher dispatcher;
	final DebugFlags task;

	DeferredRunnable(ActivityDispatcher dispatcher, DebugFlags task)
	{

		this.dispatcher = dispatcher;
		this.task = task;
	}

	@Override
	public void run()
	{

		ThreadHelper.runOn(ActivityDispatcher.logTag, new DeferredDispatchTask(this));
	}
}
