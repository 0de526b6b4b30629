/*
 * Refreshes one fragment's view listeners: it drops the fragment's cached views, then either
 * attaches listeners for its current view state or clears its view actions and detaches them.
 */
package com.apptimize;

import android.view.View;

class FragmentVisibilityRunnable extends DebugFlags
{
	final VisualChangeTracker tracker;
	final Object fragment;
	final View root;
	final Integer pageAdapterPosition;

	FragmentVisibilityRunnable(VisualChangeTracker tracker, Object fragment, View root, Integer pageAdapterPosition)
	{

		this.tracker = tracker;
		this.fragment = fragment;
		this.root = root;
		this.pageAdapterPosition = pageAdapterPosition;
	}

	@Override
	public void run()
	{
		tracker.viewCaches.remove(fragment);
		Boolean active = tracker.activityVisibility.get(fragment);
		// Listeners are attached when tracking is disabled or the fragment is marked active; a
		// null or false visibility entry while enabled takes the clearing path, and debugMode
		// makes both paths run.
		if (!tracker.enabled || (active != null && active))
		{
			tracker.attachListeners(tracker.getViewState(fragment, root, pageAdapterPosition), root);
			if (!DebugFlags.debugMode)
			{
				return;
			}
		}
		/*
		 * Make sure no views hold state from this fragment and that we detached listeners
		 */
		tracker.getViewActions(fragment, pageAdapterPosition);
		tracker.attachListeners(null, root);
	}

}
