/*
 * Two-way outcome callback; each check calls exactly one of the two methods.
 */
package com.apptimize;

/** Hears whether an asynchronous check of metadata succeeded. */
interface Refresher {
    void onSuccess();

    void onFailure();
}
