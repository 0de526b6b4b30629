/*
 * On run, gets the current client from Apptimize.clientHolder and reports the poster's variant id
 * to it as run.
 */
package com.apptimize;

/** Tells the client that a variant ran. */
class VariantEnrollTask extends DebugFlags {
    private final VariantIdPoster poster;

    VariantEnrollTask(VariantIdPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        Apptimize.clientHolder.getClient().onVariantRun(poster.variantId);
    }
}
