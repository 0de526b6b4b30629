/*
 * An immutable record of one metadata request. Every field is set once in the long constructor.
 * The creation time is kept as a System.nanoTime reading.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** One queued metadata request; the runner merges the ones that come close together. */
class PendingRequest {
    final MetadataRequestType type;
    final Integer requestId;
    final MetadataModel config;
    final boolean persisted;
    final String name;
    final String key;
    final boolean forced;
    final ProcessedResults results;
    final Set<Long> excludedIds;
    final Set<Long> includedIds;
    final boolean sampled;
    final EvaluationScope scope;
    final String label;
    final Map<Integer, Integer> counts;
    /**
     * Read at construction. A nanoTime value only means something as a difference from another
     * reading, for example how far apart two requests were made. It is not a date.
     */
    final long timestamp = System.nanoTime();

    PendingRequest(EventQueueRunner runner) {
        // Every field is null or false; the runner argument is not stored by either constructor.
        this(runner, null, null, null, false, null, null, false, null, null, null, false, null, null, null);
    }

    PendingRequest(EventQueueRunner runner, MetadataRequestType type, Integer requestId, MetadataModel config,
                   boolean persisted, String name, String key, boolean forced, ProcessedResults results,
                   Set<Long> excludedIds, Set<Long> includedIds, boolean sampled, EvaluationScope scope,
                   String label, Map<Integer, Integer> counts) {
        // References are stored as passed, so later changes to the caller's sets or map show
        // through these fields.
        this.type = type;
        this.requestId = requestId;
        this.config = config;
        this.persisted = persisted;
        this.name = name;
        this.key = key;
        this.forced = forced;
        this.results = results;
        this.excludedIds = excludedIds;
        this.includedIds = includedIds;
        this.sampled = sampled;
        this.scope = scope;
        this.label = label;
        this.counts = counts;
    }
}
