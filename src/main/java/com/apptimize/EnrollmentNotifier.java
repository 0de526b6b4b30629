package com.apptimize;

class EnrollmentNotifier extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestEnrollmentChangedListener val$onTestEnrollmentChangedListenerCopy;
    final VariantRecord val$variant;

    EnrollmentNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener copyOnTestEnrollmentChangedListener, VariantRecord variant)
    {

        this.client = client;
        this.val$onTestEnrollmentChangedListenerCopy = copyOnTestEnrollmentChangedListener;
        this.val$variant = variant;
    }

    @Override
    public void run()
    {

        client.notifyEnrollment(val$onTestEnrollmentChangedListenerCopy, val$variant);
    }

}
