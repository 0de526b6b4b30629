/*
 * Defers one enrollment notification: when run, it passes the stored listener and variant record
 * to the client's notifyEnrollment, leaving the listener call itself to the client.
 */
package com.apptimize;

class EnrollmentNotifier extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final VariantRecord variant;

    EnrollmentNotifier(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listener, VariantRecord variant)
    {

        this.client = client;
        this.listener = listener;
        this.variant = variant;
    }

    @Override
    public void run()
    {

        client.notifyEnrollment(listener, variant);
    }

}
