/*
 * Six constants name request kinds; their ordinals follow declaration order, OVERRIDE first.
 */
package com.apptimize;

/** The kind of a metadata request that the runner queues. */
enum MetadataRequestType {
    OVERRIDE, FETCH, INITIALIZE, RESOLVED, ENROLL, CAPTURE
}
