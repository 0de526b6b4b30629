/*
 * Four states, starting from NONE before any change is seen.
 */
package com.apptimize;

/** The last visibility change, replayed to a listener that registers later. */
enum VisibilityState {
    NONE, STARTED, FOREGROUND, BACKGROUND
}
