/*
 * Bundles the processed results and the enrollment state of one request into two final fields.
 */
package com.apptimize;

/** A processed request: its events and the new state. */
class FetchResult {
    final ProcessedResults results;
    final EnrollmentState config;

    FetchResult(EventQueueRunner runner, ProcessedResults results, EnrollmentState config) {
        this.results = results;
        this.config = config;
    }
}
