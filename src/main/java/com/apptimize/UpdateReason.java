/*
 * Reasons for a metadata request; FOREGROUND is the only value.
 */
package com.apptimize;

/** Why the client asks for new metadata. */
enum UpdateReason {
    FOREGROUND
}
