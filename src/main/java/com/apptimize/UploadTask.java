/*
 * Calls the uploader's ensureHandlerThread and then passes the posted entries and the open HTTP
 * connection to processBatch, in that order, on the thread running this task.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class UploadTask extends DebugFlags {
    final SessionEventUploader uploader;
    final List postedEntries;
    final HttpURLConnection connection;

    UploadTask(SessionEventUploader uploader, List postedEntries, HttpURLConnection connection) {
        this.uploader = uploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run() {
        uploader.ensureHandlerThread();
        uploader.processBatch(postedEntries, connection);
    }
}
