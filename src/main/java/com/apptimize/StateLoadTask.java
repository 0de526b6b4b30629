/*
 * Makes sure the uploader's handler thread exists, then has the uploader read its persisted state.
 */
package com.apptimize;

class StateLoadTask extends DebugFlags
{
    final SessionEventUploader uploader;

    StateLoadTask(SessionEventUploader sessionEventUploader)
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
