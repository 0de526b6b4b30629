/*
 * Flushes the store only if the configuration's settings report enabled at the moment the task
 * runs; otherwise it does nothing.
 */
package com.apptimize;

final class PersistIfEnabledRunnable extends DebugFlags
{
	final ConfigHolder env;
	final Store persister;

	PersistIfEnabledRunnable(ConfigHolder env, Store persister)
	{

		this.env = env;
		this.persister = persister;
	}

	@Override
	public void run()
	{

		if (env.getSettings().isEnabled())
		{

			persister.flush();
		}
	}
}
