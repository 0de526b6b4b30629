package com.apptimize;

class EnrollmentChangeNotifier extends DebugFlags {
    final VariantRecord variant;
    final Apptimize.OnTestEnrollmentChangedListener listenerCopy;
    final Apptimize.UnenrollmentReason reason;
    final ApptimizeClient client;

    EnrollmentChangeNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listenerCopy, VariantRecord variant, Apptimize.UnenrollmentReason reason) {
        this.client = client;
        this.listenerCopy = listenerCopy;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        ApptimizeClient.notifyEnrollmentChanged(client, listenerCopy, variant, reason);
    }
}
