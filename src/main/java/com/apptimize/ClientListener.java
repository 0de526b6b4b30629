/*
 * Restarts the tracker's visual tracking whenever processing a request produced new metadata.
 */
package com.apptimize;

import java.util.Map;

/**
 * Applies the visual changes again once a new experiment state is processed.
 */
class ClientListener implements ProcessedListener {
    final VisualChangeTracker tracker;

    private ClientListener(VisualChangeTracker tracker) {
        this.tracker = tracker;
    }

    ClientListener(VisualChangeTracker tracker, AccessTag tag) {
        this(tracker);
    }

    @Override
    public void onProcessed(int requestId, ProcessedResults results, EnrollmentState newMetadata,
                            Map<Integer, Integer> clientRequestIds) {
        // A null newMetadata means no new state, so tracking is left as it is.
        if (newMetadata != null) {
            tracker.resumeTracking();
        }
    }
}
