/*
 * Adapts VariantEnrollmentListener callbacks into ApptimizeClient's static notifyEnrolled and
 * notifyUnenrolled, passing the stored client with each variant and, for unenrollment, the reason
 * unchanged.
 */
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
    public void onEnrolled(VariantRecord variant) {
        ApptimizeClient.notifyEnrolled(client, variant);
    }

    @Override
    public void onUnenrolled(VariantRecord variant, Apptimize.UnenrollmentReason reason) {
        ApptimizeClient.notifyUnenrolled(client, variant, reason);
    }

}
