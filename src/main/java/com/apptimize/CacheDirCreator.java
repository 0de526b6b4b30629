/*
 * A task that makes sure the image downloader's cache directory exists when run.
 */
package com.apptimize;

class CacheDirCreator extends DebugFlags
{
	final ImageDownloader loader;

	CacheDirCreator(ImageDownloader loader)
	{
		this.loader = loader;
	}

	@Override
	public void run()
	{
		loader.ensureCacheDir();
	}
}
