/*
 * Forwards activity lifecycle events to a shared ActivityLifecycleTracker. Start and creation mark
 * the app as foreground and record the activity, and resume and pause maintain the tracker's
 * resumed set. Destruction drops the activity from the started set and schedules the background
 * timer once that set is empty.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleCallbacks implements ActivityLifecycleCallbacks
{
    final ActivityLifecycleTracker tracker;

    LifecycleCallbacks(ActivityLifecycleTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        tracker.onForeground(activity);
        tracker.handleActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        tracker.addResumedActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        tracker.removeResumedActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        // Creation reuses the start path, so an activity is registered as soon as it is created.
        onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        boolean activitiesEmpty;
        // Locking the tracker makes the check, removal and emptiness test one step, and the timer
        // is scheduled after the lock is released.
        synchronized (tracker)
        {
            // An untracked activity returns early, so a repeated destroy cannot schedule the timer
            // twice.
            if (!tracker.startedActivities.contains(activity))
            {
                return;
            }
            tracker.startedActivities.remove(activity);
            activitiesEmpty = tracker.startedActivities.isEmpty();
        }

        // Once no tracked activity remains, schedule the switch to background.
        if (activitiesEmpty)
        {
            tracker.scheduleBackgroundTimer(!tracker.calledFromTracker());
        }
    }
}
