package com.apptimize;

public interface VariantEnrollmentListener {
    void onEnrolled(VariantRecord networkRecord);

    void onUnenrolled(VariantRecord networkRecord, Apptimize.UnenrollmentReason unenrollmentReason);
}
