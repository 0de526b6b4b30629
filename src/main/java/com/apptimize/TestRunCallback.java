/*
 * Reports one test run to a listener, converting the stored firstRun boolean into an
 * IsFirstTestRun value.
 */
package com.apptimize;

class TestRunCallback extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunCallback(ApptimizeClient client, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun)
    {
        this.client = client;
        this.listener = listener;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run()
    {
        // firstRun true maps to YES and false to NO; e.g. a callback built with firstRun = false
        // reports IsFirstTestRun.NO.
        listener.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
