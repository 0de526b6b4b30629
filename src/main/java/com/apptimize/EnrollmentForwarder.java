package com.apptimize;

/**
 * Forwards enroll and unenroll events to the ApptimizeClient.
 */
class EnrollmentForwarder implements EnrollmentListener {

    final ApptimizeClient client;

    EnrollmentForwarder(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void onEnroll(NetworkRecord network) {
        ApptimizeClient.notifyEnrolled(client, network);
    }

    @Override
    public void onUnenroll(NetworkRecord network, Apptimize.UnenrollmentReason reason) {
        ApptimizeClient.notifyUnenrolled(client, network, reason);
    }

}
