/*
 * Callback with the processed results, the new enrollment state and the client request ids of one
 * metadata request.
 */
package com.apptimize;

import java.util.Map;

/** Hears of each metadata request that the runner processed. */
interface ProcessedListener {
    void onProcessed(int requestId, ProcessedResults results, EnrollmentState newMetadata,
                     Map<Integer, Integer> clientRequestIds);
}
