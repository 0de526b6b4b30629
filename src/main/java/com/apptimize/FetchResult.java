package com.apptimize;

/** A processed request: its events and the new state. */
class FetchResult {
    final ProcessedResults results;
    final ExperimentConfig2 config;

    FetchResult(EventQueueRunner runner, ProcessedResults results, ExperimentConfig2 config) {
        this.results = results;
        this.config = config;
    }
}
