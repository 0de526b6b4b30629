/*
 * When run, submits a VariantEnrollTask built on this poster, which carries its variant id, to the
 * client held by Apptimize.clientHolder.
 */
package com.apptimize;

final class VariantIdPoster extends DebugFlags {
    final Long variantId;

    VariantIdPoster(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        Apptimize.clientHolder.getClient().submit(new VariantEnrollTask(this));
    }
}
