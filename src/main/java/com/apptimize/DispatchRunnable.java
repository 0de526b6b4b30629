/*
 * Passes the stored task to the dispatcher's scheduleRunnable when run, leaving when and where it
 * runs to the dispatcher.
 */
package com.apptimize;

class DispatchRunnable extends DebugFlags
{
	final ActivityDispatcher dispatcher;
	final DebugFlags task;

	DispatchRunnable(ActivityDispatcher dispatcher, DebugFlags task)
	{

		this.dispatcher = dispatcher;
		this.task = task;
	}

	@Override
	public void run()
	{

		dispatcher.scheduleRunnable(task);
	}
}
