/*
 * Sets one view property when run by handing the stored view and value to the binding's setValue.
 */
package com.apptimize;

import android.view.View;

class ViewPropertyRunnable extends DebugFlags
{
	final ViewTracker tracker;
	final ViewBinding binding;
	final View view;
	final Object value;

	ViewPropertyRunnable(ViewTracker viewTracker, ViewBinding binding, View view, Object value)
	{

		this.tracker = viewTracker;
		this.binding = binding;
		this.view = view;
		this.value = value;
	}

	@Override
	public void run()
	{

		// The value is applied as stored, without reading it through the tracker.
		binding.setValue(view, value);
	}
}
