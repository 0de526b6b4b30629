/*
 * Declares the two outcomes, success and failure, of one download.
 */
package com.apptimize;

/** Hears how one string-set download ended. */
interface FetchCallback {
    void onSuccess();

    void onFailure();
}
