/*
 * The tracker's five states: initial, foreground, pending background, background and disabled.
 */
package com.apptimize;

enum TrackerState {
    INITIAL, FOREGROUND, BACKGROUND_PENDING, BACKGROUND, DISABLED
}
