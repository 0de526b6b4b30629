/*
 * Delivers the result of one request to the event queue runner's listeners. Each listener gets the
 * request id, the processed results, the new enrollment state and the client request id map
 * captured at construction. If Flags.breakFlag, read once at the start, is nonzero, the loop ends
 * after the first listener.
 */
package com.apptimize;

import java.util.Map;

class RequestIdNotifier extends DebugFlags {
    final int requestId;
    final ProcessedResults processedResults;
    final EnrollmentState newMetadata;
    final Map clientRequestIds;
    final EventQueueRunner runner;

    RequestIdNotifier(EventQueueRunner runner, int requestId, ProcessedResults processedResults, EnrollmentState newMetadata, Map clientRequestIds) {
        this.runner = runner;
        this.requestId = requestId;
        this.processedResults = processedResults;
        this.newMetadata = newMetadata;
        this.clientRequestIds = clientRequestIds;
    }

    @Override
    public void run() {
        int breakFlag = Flags.breakFlag;
        for (ProcessedListener listener : runner.listeners) {
            listener.onProcessed(requestId, processedResults, newMetadata, clientRequestIds);
            if (breakFlag != 0) {
                break;
            }
        }
    }
}
