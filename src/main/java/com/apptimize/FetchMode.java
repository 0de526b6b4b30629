/*
 * Chooses between the two outcomes a failed download can have.
 */
package com.apptimize;

/** Whether a failed download fails the validation (REQUIRED) or not (OPTIONAL). */
enum FetchMode {
    REQUIRED, OPTIONAL
}
