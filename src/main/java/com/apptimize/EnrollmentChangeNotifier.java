/*
 * Captures a client, listener, variant record and unenrollment reason so that a later run call can
 * pass all four to ApptimizeClient.notifyEnrollmentChanged, which delays the enrollment-change
 * notification to whatever thread runs this task.
 */
package com.apptimize;

class EnrollmentChangeNotifier extends DebugFlags {
    final VariantRecord variant;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final Apptimize.UnenrollmentReason reason;
    final ApptimizeClient client;

    EnrollmentChangeNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listener, VariantRecord variant, Apptimize.UnenrollmentReason reason) {
        this.client = client;
        this.listener = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        ApptimizeClient.notifyEnrollmentChanged(client, listener, variant, reason);
    }
}
