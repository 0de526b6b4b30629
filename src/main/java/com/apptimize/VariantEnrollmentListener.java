/*
 * Callbacks for a variant's enrollment and its unenrollment, the latter with its reason.
 */
package com.apptimize;

public interface VariantEnrollmentListener {
    void onEnrolled(VariantRecord variant);

    void onUnenrolled(VariantRecord variant, Apptimize.UnenrollmentReason unenrollmentReason);
}
