package com.apptimize;

class FlushRunnable extends DebugFlags
{
	final ImageDownloader loader;

	FlushRunnable(ImageDownloader loader)
	{
		this.loader = loader;
	}

	@Override
	public void run()
	{
		loader.ensureCacheDir();
	}
}
