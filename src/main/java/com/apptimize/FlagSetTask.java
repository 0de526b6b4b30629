package com.apptimize;

class FlagSetTask extends DebugFlags {
    final SessionEventUploader uploader;

    FlagSetTask(SessionEventUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.ensureHandlerThread();
        uploader.queueing = true;
    }
}
