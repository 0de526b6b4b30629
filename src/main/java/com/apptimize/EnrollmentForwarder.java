package com.apptimize;

/**
 * Forwards enroll and unenroll events to the ApptimizeClient.
 */
class EnrollmentForwarder implements NetworkRecordListener {

    final ApptimizeClient client;

    EnrollmentForwarder(ApptimizeClient client) {
        this.client = client;
    }

    @Override
    public void onEnrolled(NetworkRecord network) {
        ApptimizeClient.notifyEnrolled(client, network);
    }

    @Override
    public void onUnenrolled(NetworkRecord network, Apptimize.UnenrollmentReason reason) {
        ApptimizeClient.notifyUnenrolled(client, network, reason);
    }

}
