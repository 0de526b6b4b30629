package com.apptimize;

import java.util.Map;

/**
 * Applies the visual changes again once a new experiment state is processed.
 */
class ClientListener implements ProcessedListener {
    final ActivityTracker2 tracker;

    private ClientListener(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    ClientListener(ActivityTracker2 tracker, Placeholder tag) {
        this(tracker);
    }

    @Override
    public void onProcessed(int requestId, ProcessedResults results, ExperimentConfig2 newMetadata,
                            Map<Integer, Integer> clientRequestIds) {
        if (newMetadata != null) {
            tracker.resumeTracking();
        }
    }
}
