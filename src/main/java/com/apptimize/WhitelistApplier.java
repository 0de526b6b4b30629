/*
 * Calls ensureHandlerThread on the uploader and then releaseAcked with the captured whitelist set,
 * in that order, on the thread running this task.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplier extends DebugFlags {
    final SessionEventUploader uploader;
    final Set whitelist;

    WhitelistApplier(SessionEventUploader uploader, Set whitelist) {
        this.uploader = uploader;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        uploader.ensureHandlerThread();
        uploader.releaseAcked(this.whitelist);
    }
}
