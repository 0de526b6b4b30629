/*
 * Turns each value change, a fragment and its position, into work on the dispatcher's activity
 * task. There, when the tracker says that activity is tracked, it schedules a FragmentViewTask
 * carrying the fragment, the position and the activity's current state.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Adds the fragment that a pager made for a position to the calls of the tracked Activity's window.
 */
class FragmentTree implements ValueListener {
    final VisualChangeTracker owner;

    private FragmentTree(VisualChangeTracker owner) {
        this.owner = owner;
    }

    /**
     * The AccessTag is accepted but not used.
     */
    FragmentTree(VisualChangeTracker owner, AccessTag tag) {
        this(owner);
    }

    @Override
    public void onValueChanged(final Object fragment, final Integer position) {
        owner.dispatcher.dispatchToActivity(new ActivityTask() {
            @Override
            void run(Activity activity) {
                if (owner.shouldTrack(activity)) {
                    owner.dispatcher.scheduleRunnable(
                            new FragmentViewTask(FragmentTree.this, fragment, position, owner.getActivityState(activity)));
                }
            }
        });
    }
}
