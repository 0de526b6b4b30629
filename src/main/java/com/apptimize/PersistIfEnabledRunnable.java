package com.apptimize;

final class PersistIfEnabledRunnable extends DebugFlags
{
	final ConfigHolder val$env;
	final Store val$persister;

	PersistIfEnabledRunnable(ConfigHolder env, Store persister)
	{

		this.val$env = env;
		this.val$persister = persister;
	}

	@Override
	public void run()
	{

		if (val$env.getSettings().isEnabled())
		{

			val$persister.flush();
		}
	}
}
