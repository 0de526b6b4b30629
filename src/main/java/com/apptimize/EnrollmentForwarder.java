package com.apptimize;

/**
 * Forwards enroll and unenroll events to the ApptimizeClient.
 */
class EnrollmentForwarder implements VariantEnrollmentListener {

    final ApptimizeClient client;

    EnrollmentForwarder(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void onEnrolled(VariantRecord network) {
        ApptimizeClient.notifyEnrolled(client, network);
    }

    @Override
    public void onUnenrolled(VariantRecord network, Apptimize.UnenrollmentReason reason) {
        ApptimizeClient.notifyUnenrolled(client, network, reason);
    }

}
