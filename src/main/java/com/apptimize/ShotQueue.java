/*
 * Both paths meet in schedule. The delayed run calls schedule on the scheduler thread, schedule
 * hands this task to the dispatcher, and run(Activity) posts the recorder's ActivityRunnable to
 * the Activity's decor view.
 */
package com.apptimize;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

/**
 * Takes the recorder's next shot on the current Activity, once its views are laid out; after a failed
 * capture, again after a delay.
 */
class ShotQueue extends ActivityTask implements Runnable {
    final ActivityScreenshotter recorder;

    ShotQueue(ActivityScreenshotter recorder) {
        this.recorder = recorder;
    }

    void schedule() {
        recorder.dispatcher.dispatchToActivity(this);
    }

    void rescheduleAfter(long delay) {
        ExecutorHolder.scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        schedule();
    }

    @Override
    void run(Activity activity) {
        // With no current Activity nothing is posted and no retry is scheduled.
        if (activity != null) {
            recorder.dispatcher.postToView(activity.getWindow().getDecorView(), new ActivityRunnable(recorder, activity));
        }
    }
}
