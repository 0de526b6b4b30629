/*
 * Consumes a flag file from app storage and can recreate it empty. If the named file exists, its
 * contents and last-modified time are wrapped in a FileFlagInfo, published through the shared
 * AtomicReference, and then the file is deleted. When reset is set, a new empty file is created
 * afterwards. Disk writes are allowed under StrictMode for the whole run, and the earlier thread
 * policy is restored in every case.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

final class FlagFileWriter extends DebugFlags {
    private static final String[] fileMessages;

    // XOR-decodes the obfuscated messages
    static {
        // Character i of each string is XORed with the key chosen by i % 5, and the result is
        // interned.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 64;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 97;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        fileMessages = decoded;
    }

    final Context context;
    final String filename;
    final AtomicReference fileFlagInfo;
    final boolean reset;

    FlagFileWriter(Context context, String filename, AtomicReference fileFlagInfo, boolean reset) {
        this.context = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites returns the previous policy, and the finally block puts it back
        // even if reading or deleting throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            File file = StorageHelper.getFile(context, filename);
            // isFile is false for a missing path or a directory; in that case the reference is
            // left unchanged and nothing is deleted.
            if (file.isFile()) {
                String flags = DeviceIds.readFile(file);
                fileFlagInfo.set(new FileFlagInfo(AppEnvironment.toDate(file.lastModified()), flags, null));
                file.delete();
                ApptimizeLog.debugLocal(StorageHelper.TAG, fileMessages[0] + file.getAbsolutePath());
            }
            if (reset) {
                try {
                    // createNewFile returns false and does nothing if the file already exists; any
                    // exception from it is caught and dropped, so reset never throws.
                    file.createNewFile();
                    ApptimizeLog.debugLocal(StorageHelper.TAG, fileMessages[1] + file.getAbsolutePath());
                } catch (Exception e) {
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
