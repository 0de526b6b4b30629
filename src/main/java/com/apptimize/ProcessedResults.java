/*
 * Holds the events of a processed state twice: as a map by variant id and as an ordered list, plus
 * a timestamp. The map and list are stored as given, so their contents are whatever the creator
 * put in and kept.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The visual-change events that a processed state brings: by variant id, and in order.
 */
class ProcessedResults {
    private final Map<Long, Event> keyed;
    private final List<Event> items;
    private final long timestamp;

    ProcessedResults(Map<Long, Event> keyed, List<Event> items, long timestamp) {
        this.keyed = keyed;
        this.items = items;
        this.timestamp = timestamp;
    }

    Map<Long, Event> getKeyed() {
        return keyed;
    }

    List<Event> getItems() {
        return items;
    }
}
