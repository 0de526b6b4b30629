/*
 * Copies the numeric value of a named record into a shared AtomicReference, then posts the variant
 * id that is stored under the same name.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a double variable from a state: the value of the named record that a variant set, if any.
 * The variant that gave the value has run.
 */
class DoubleValueCallback {
    private final DoubleVariableFetcher fetcher;
    private final AtomicReference<Object> value;

    DoubleValueCallback(DoubleVariableFetcher fetcher, AtomicReference<Object> value) {
        this.fetcher = fetcher;
        this.value = value;
    }

    void onState(EnrollmentState state) {
        NamedValueRecord record = state != null ? state.getExperiments().get(fetcher.varName) : null;
        // A null state, a missing record or a non-numeric value leaves the reference unchanged and
        // posts nothing.
        if (record == null || !(record.getValue() instanceof Number)) {
            return;
        }
        value.set(((Number) record.getValue()).doubleValue());
        // The timestamps map is keyed by the same name, and its Long is posted as a variant id
        // only when one is present.
        Long variantId = state.getTimestamps().get(fetcher.varName);
        if (variantId != null) {
            new VariantIdPoster(variantId).run();
        }
    }
}
