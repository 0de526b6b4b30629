/*
 * Wraps one change in a one-element list and passes it to the tracker client's notifyShown.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Tells the client about a change that took effect on a view in the mirrored tree.
 */
class ChangeApplier {
    private final VisualChangeTracker tracker;

    ChangeApplier(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    void apply(Object change) {
        tracker.client.notifyShown(Collections.singletonList(change));
    }
}
