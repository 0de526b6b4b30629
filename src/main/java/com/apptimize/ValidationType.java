/*
 * Passed to Validator.validate to say which of the two checks is being run.
 */
package com.apptimize;

/** What validators check: new metadata about to be enrolled in, or stored metadata about to be exposed. */
enum ValidationType {
    ENROLLMENT, EXPOSURE
}
