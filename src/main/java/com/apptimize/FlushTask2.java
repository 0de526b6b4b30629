package com.apptimize;

class FlushTask2 extends DebugFlags {
    final Uploader uploader;

    FlushTask2(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        uploader.upload();
    }
}
