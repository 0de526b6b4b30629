package com.apptimize;

class DispatchRunnable extends DebugFlags
{
	final ActivityDispatcher dispatcher;
	final DebugFlags val$runnable;

	DispatchRunnable(ActivityDispatcher dispatcher, DebugFlags copyRunnable)
	{

		this.dispatcher = dispatcher;
		this.val$runnable = copyRunnable;
	}

	@Override
	public void run()
	{

		dispatcher.scheduleRunnable(val$runnable);
	}
}
