/*
 * Starts a download of the task's url through the batch sync listener's downloader, passing a
 * UrlFetchCallback built from this runnable as the callback.
 */
package com.apptimize;

class UrlFetchRunnable extends DebugFlags
{
    final UrlDownloadTask task;

    UrlFetchRunnable(UrlDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.batchSyncListener.downloader.download(task.url, new UrlFetchCallback(this));
    }
}
