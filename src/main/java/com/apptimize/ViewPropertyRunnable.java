package com.apptimize;

import android.view.View;

class ViewPropertyRunnable extends DebugFlags
{
	final ViewTracker tracker;
	final ViewBinding val$runnableProperty;
	final View val$view;
	final Object val$value;

	ViewPropertyRunnable(ViewTracker viewTracker, ViewBinding runnableProperty, View view, Object value)
	{

		this.tracker = viewTracker;
		this.val$runnableProperty = runnableProperty;
		this.val$view = view;
		this.val$value = value;
	}

	@Override
	public void run()
	{

		val$runnableProperty.setValue(val$view, val$value);
	}
}
