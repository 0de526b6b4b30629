/*
 * Makes sure the uploader's handler thread exists before it sets the uploader's queueing flag.
 */
package com.apptimize;

class StartQueueingTask extends DebugFlags {
    final SessionEventUploader uploader;

    StartQueueingTask(SessionEventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.ensureHandlerThread();
        uploader.queueing = true;
    }
}
