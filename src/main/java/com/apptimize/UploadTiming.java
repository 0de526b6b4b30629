/*
 * Two delivery modes for a submitted record: batched or immediate.
 */
package com.apptimize;

/**
 * When a submitted record goes to the results server: with the next upload, or at once.
 */
enum UploadTiming {
    BATCHED,
    IMMEDIATE
}
