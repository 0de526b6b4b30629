package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableFetcher extends Flags<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    @Override
    public Double get() {
        AtomicReference atomicReference = new AtomicReference(Double.valueOf(this.defaultValue));
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        // Where no client runs (before the start, or the SDK may not run here) the default stands.
        if (client != null) {
            client.withState(new DoubleValueCallback(this, atomicReference));
        }
        return (Double) atomicReference.get();
    }

    DoubleVariableFetcher(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }
}
