/*
 * Holds the listeners, variant id and first-run flag given at construction and, when run, passes
 * them unchanged to the client's notifyExperimentRun, so the notification can be handed off and
 * performed later.
 */
package com.apptimize;

class VariantRunNotifier extends DebugFlags
{
	final ApptimizeClient client;
	final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
	final Apptimize.OnTestRunListener onTestRunListenerCopy;
	final Long variantId;
	final boolean firstRun;

	VariantRunNotifier(ApptimizeClient client, Apptimize.OnExperimentRunListener copyOnExperimentRunListener, Apptimize.OnTestRunListener copyOnTestRunListener, Long variantId, boolean firstRun)
	{

		this.client = client;
		this.onExperimentRunListenerCopy = copyOnExperimentRunListener;
		this.onTestRunListenerCopy = copyOnTestRunListener;
		this.variantId = variantId;
		this.firstRun = firstRun;
	}

	@Override
	public void run()
	{

		// All five values are fixed at construction, so a later run reports exactly what the
		// caller captured.
		client.notifyExperimentRun(onExperimentRunListenerCopy, onTestRunListenerCopy, variantId, firstRun);
	}

}
