package com.apptimize;

import android.app.Activity;

/**
 * Runs an ActivityTask against a fixed activity. When a MethodTracer instance exists, the call is
 * wrapped in trace entry and exit.
 */
class ActivityTaskRunner extends DebugFlags {


    final ActivityDispatcher tracker;
    final ActivityTask taskToRun;
    final Activity expectedActivity;

    ActivityTaskRunner(final ActivityDispatcher tracker, final ActivityTask taskToRun, final Activity expectedActivity)
    {
        this.tracker = tracker;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run()
    {
        try {
            if (MethodTracer.instance != null) {
                MethodTracer.instance.traceValue(taskToRun);
            }
            taskToRun.run(expectedActivity);
        }
        finally {
            if (MethodTracer.instance != null) {
                MethodTracer.instance.exitMethod();
            }
        }
    }

}
