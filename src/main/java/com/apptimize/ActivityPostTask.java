/*
 * Holds a dispatcher and an activity; when run, it passes an ExpectedActivityTask to
 * ThreadHelper.runOn under the dispatcher's log tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityPostTask extends DebugFlags {

    final ActivityDispatcher tracker;
    final Activity expectedActivity;

    ActivityPostTask(final ActivityDispatcher tracker, final Activity expectedActivity)
    {
        this.tracker = tracker;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run()
    {
        ThreadHelper.runOn(ActivityDispatcher.logTag, new ExpectedActivityTask(this));
    }

}
