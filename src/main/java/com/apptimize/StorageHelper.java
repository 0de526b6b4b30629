package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageHelper {
    public static final String TAG = StorageHelper.class.getSimpleName();

    /**
     * Returns {@link Context#getFilesDir()} without warning or failing in Strict Mode.
     *
     * @param context A context with access to the app's local storage
     * @return The directory
     */
    public static File getFilesDirQuietly(Context context) {
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    /**
     * Returns the specified file without warning or failing in Strict Mode.
     *
     * @param context  A context with access to the app's local storage
     * @param filename The name of the file to return
     * @return The resulting file
     */
    public static File getFile(Context context, String filename) {
        File baseDir = getFilesDirQuietly(context);
        return new File(baseDir, filename);
    }

    /**
     * Loads the named flag file with the writable flag off.
     */
    public static FileFlagInfo loadExisting(Context context, ConfigHolder configRetriever, String flagFileName) {
        return loadWithWriteMode(context, configRetriever, flagFileName, false);
    }

    /**
     * Loads the named flag file with the writable flag on.
     */
    public static FileFlagInfo loadOrCreate(Context context, ConfigHolder configRetriever, String flagFileName) {
        return loadWithWriteMode(context, configRetriever, flagFileName, true);
    }

    private static FileFlagInfo loadWithWriteMode(Context context, ConfigHolder configRetriever, String flagFileName, boolean writable) {
        final AtomicReference<FileFlagInfo> result = new AtomicReference<>(null);
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The writer runs under the holder's lock and stores its outcome in result.
            configRetriever.getLock().runLocked(new FlagFileWriter(context, flagFileName, result, writable));
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
        return result.get();
    }
}
