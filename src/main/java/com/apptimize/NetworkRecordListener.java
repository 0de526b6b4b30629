package com.apptimize;

public interface NetworkRecordListener {
    void onEnrolled(NetworkRecord networkRecord);

    void onUnenrolled(NetworkRecord networkRecord, Apptimize.UnenrollmentReason unenrollmentReason);
}
