/*
 * One callback method, onErrorsReported, taking no arguments and returning nothing.
 */
package com.apptimize;

/**
 * Told when the recorded errors are to be reported.
 */
interface TraceListener {
    void onErrorsReported();
}
