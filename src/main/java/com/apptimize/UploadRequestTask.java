/*
 * The task that the uploader submits to the task runner; running it performs one upload.
 */
package com.apptimize;

class UploadRequestTask extends DebugFlags {
    final Uploader uploader;

    UploadRequestTask(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.upload();
    }
}
