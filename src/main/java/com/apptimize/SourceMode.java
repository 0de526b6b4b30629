/*
 * A plain three-constant enum with no fields or methods.
 */
package com.apptimize;

/** Whether a condition set turned a flag on, off, or left it as it was. */
enum SourceMode {
    DEFAULT, ENABLED, DISABLED
}
