package com.apptimize;

class FlushRunnable extends DebugFlags
{
	final ImageLoader2 loader;

	FlushRunnable(ImageLoader2 loader)
	{
		this.loader = loader;
	}

	@Override
	public void run()
	{
		loader.ensureCacheDir();
	}
}
