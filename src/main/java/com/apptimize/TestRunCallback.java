package com.apptimize;

class TestRunCallback extends DebugFlags
{
    final ApptimizeClient client;
    final Apptimize.OnTestRunListener val$onTestRunListenerCopy;
    final ApptimizeTestInfo val$testInfo;
    final boolean val$firstRun;

    TestRunCallback(ApptimizeClient client, Apptimize.OnTestRunListener copyOnTestRunListener, ApptimizeTestInfo testInfo, boolean firstRun)
    {
        this.client = client;
        this.val$onTestRunListenerCopy = copyOnTestRunListener;
        this.val$testInfo = testInfo;
        this.val$firstRun = firstRun;
    }

    @Override
    public void run()
    {
        val$onTestRunListenerCopy.onTestRun(val$testInfo, val$firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
