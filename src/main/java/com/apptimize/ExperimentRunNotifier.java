/*
 * Holds a listener, a variant record and a first-run flag; run reports the variant's experiment
 * name, variant name and that flag to the listener's onExperimentRun on the thread running the
 * task.
 */
package com.apptimize;

class ExperimentRunNotifier extends DebugFlags {
    final VariantRecord variant;
    final Apptimize.OnExperimentRunListener listenerCopy;
    final boolean firstRun;
    final ApptimizeClient client;

    ExperimentRunNotifier(ApptimizeClient client, Apptimize.OnExperimentRunListener listenerCopy, VariantRecord variant, boolean firstRun) {
        this.client = client;
        this.listenerCopy = listenerCopy;
        this.variant = variant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.listenerCopy.onExperimentRun(this.variant.getExperimentName(), this.variant.getVariantName(), this.firstRun);
    }
}
