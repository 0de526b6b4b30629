package com.apptimize;

class ExperimentRunNotifier2 extends DebugFlags
{
	final ApptimizeClient client;
	final Apptimize.OnExperimentRunListener val$onExperimentRunListenerCopy;
	final Apptimize.OnTestRunListener val$onTestRunListenerCopy;
	final Long val$variantId;
	final boolean val$firstRun;

	ExperimentRunNotifier2(ApptimizeClient client, Apptimize.OnExperimentRunListener copyOnExperimentRunListener, Apptimize.OnTestRunListener copyOnTestRunListener, Long variantId, boolean firstRun)
	{

		this.client = client;
		this.val$onExperimentRunListenerCopy = copyOnExperimentRunListener;
		this.val$onTestRunListenerCopy = copyOnTestRunListener;
		this.val$variantId = variantId;
		this.val$firstRun = firstRun;
	}

	@Override
	public void run()
	{

		client.notifyExperimentRun(val$onExperimentRunListenerCopy, val$onTestRunListenerCopy, val$variantId, val$firstRun);
	}

}
