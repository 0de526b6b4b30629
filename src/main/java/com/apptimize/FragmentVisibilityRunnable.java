package com.apptimize;

import android.view.View;

class FragmentVisibilityRunnable extends DebugFlags
{
	final ActivityTracker2 tracker;
	final Object val$fragment;
	final View val$root;
	final Integer val$pageAdapterPosition;

	FragmentVisibilityRunnable(ActivityTracker2 activityTracker2, Object fragment, View root, Integer pageAdapterPosition)
	{

		this.tracker = activityTracker2;
		this.val$fragment = fragment;
		this.val$root = root;
		this.val$pageAdapterPosition = pageAdapterPosition;
	}

	@Override
	public void run()
	{
		tracker.viewCaches.remove(val$fragment);
		Boolean active = (Boolean) tracker.activityVisibility.get(val$fragment);
		if (!tracker.enabled || (active != null && active))
		{
			tracker.attachListeners(tracker.getViewState(val$fragment, val$root, val$pageAdapterPosition), val$root);
			if (!DebugFlags.debugMode)
			{
				return;
			}
		}
		/*
		 * Make sure no views hold state from this fragment and that we detached listeners
		 */
		tracker.getViewActions(val$fragment, val$pageAdapterPosition);
		tracker.attachListeners(null, val$root);
	}

}
