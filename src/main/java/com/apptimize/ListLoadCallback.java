/*
 * Refresher for a preview: on success it updates the tracker's id generator with the events and
 * dispatches an AttachListenersTask; on failure it only logs a warning naming the preview id.
 */
package com.apptimize;

import java.util.List;

/**
 * Applies a previewed variant's events once their images are loaded.
 */
class ListLoadCallback implements Refresher {
    final VisualChangeTracker tracker;
    final Integer id;
    final List<Event> events;

    ListLoadCallback(VisualChangeTracker tracker, Integer id, List<Event> events) {
        this.tracker = tracker;
        this.id = id;
        this.events = events;
    }

    @Override
    public void onSuccess() {
        // The generator is updated before the task is handed to the dispatcher.
        tracker.idGenerator.update(events);
        tracker.dispatcher.dispatchToActivity(new AttachListenersTask(tracker));
    }

    @Override
    public void onFailure() {
        ApptimizeLog.warning(VisualChangeTracker.logTag, "images of preview " + id + " not loaded");
    }
}
