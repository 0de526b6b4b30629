package com.apptimize;

class StateResetRunnable extends DebugFlags
{
    final SessionEventUploader uploader;

    StateResetRunnable(SessionEventUploader sessionEventUploader)
    {
        this.uploader = sessionEventUploader;
    }

    @Override
    public void run()
    {
        uploader.ensureHandlerThread();
        uploader.readPersistedState();
    }
}
