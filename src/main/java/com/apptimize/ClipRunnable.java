/*
 * Sets the given clip as the primary clip of the context's clipboard service when run.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the clip on the clipboard.
 */
class ClipRunnable implements Runnable {
    private final Context context;
    private final ClipData clipData;

    ClipRunnable(Context context, ClipData clipData, String threadName) {
        this.context = context;
        this.clipData = clipData;
    }

    @Override
    public void run() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
    }
}
