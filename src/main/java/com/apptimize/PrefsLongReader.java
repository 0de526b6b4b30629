/*
 * Reads one long from the preferences that store.getPrefs returns for the app context, uses
 * defValue when the key is missing, and publishes the result through the shared AtomicReference
 * with StrictMode disk reads allowed only during the call.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefsLongReader extends DebugFlags {
    final PreferenceStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;

    PrefsLongReader(PreferenceStore store, AtomicReference value, Context appContext, String key, long defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // The primitive long is autoboxed, so readers of the reference get a Long.
            value.set(store.getPrefs(appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
