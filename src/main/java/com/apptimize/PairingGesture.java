/*
 * Counts app foregrounds and, when four of them fall within 20 seconds, puts a pairing code on the
 * clipboard. register adds a PairingGestureListener to the lifecycle registry, and each foreground
 * time it sends goes through record into recordTimestamp. recordTimestamp stores the time in a
 * four-slot ring and asks isLimited whether every slot is recent. On a hit, copyToClipboard
 * empties the ring, ignores new times for 20 seconds and hands the code and clip to
 * AppEnvironment. The static block builds the strings once, at class load.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.Calendar;

public class PairingGesture {
    private final Context context;
    private int index;
    /**
     * Wall-clock millis before which recordTimestamp drops every time; 0 never blocks.
     */
    private long blockedUntil = 0;
    /**
     * Ring of the last four times; unused slots hold 0, which isLimited always treats as too old.
     */
    private long[] timestamps = new long[4];
    private static final String TAG = PairingGesture.class.getSimpleName();
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", ""};
        // STRINGS matches the encoded array index for index; copyToClipboard reads indices 0 to 3.
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    // Strings are XOR-encoded with a repeating five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The value XORed in is chosen by position mod 5, so characters 0, 5, 10 share one
            // value, characters 1, 6, 11 the next, and so on.
            switch (n % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interned, so equal results share a single String instance.
        return new String(chars).intern();
    }

    public PairingGesture(Context context) {
        this.context = context;
    }

    public void register(LifecycleListenerRegistry registry) {
        registry.create(new PairingGestureListener(this, null));
    }

    /**
     * Synchronized so that the index, the array and the reset done in copyToClipboard never
     * interleave between callers.
     */
    private synchronized void recordTimestamp(long timestamp) {
        if (Calendar.getInstance().getTimeInMillis() < this.blockedUntil) {
            return;
        }
        // Wraps the index, so the fifth time overwrites slot 0, the oldest.
        if (this.index >= this.timestamps.length) {
            this.index = 0;
        }
        long[] stamps = this.timestamps;
        int slot = this.index;
        this.index = slot + 1;
        stamps[slot] = timestamp;
        if (isLimited()) {
            copyToClipboard();
        }
    }

    /**
     * With Flags.breakFlag at 0, every slot must be at most 20000 ms old. Example: times t,
     * t+3000, t+6000, t+9000 at now t+9000 give true; if the oldest is 21000 ms old, it gives
     * false. When breakFlag is nonzero, the loop stops after the first recent slot and returns
     * true.
     */
    private boolean isLimited() {
        int breakFlag = Flags.breakFlag;
        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        long[] stamps = this.timestamps;
        int length = stamps.length;
        int n = 0;
        while (n < length) {
            long timestamp = stamps[n];
            if (20000 + timestamp >= currentTimestamp) {
                n++;
                if (breakFlag != 0) {
                    break;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private void copyToClipboard() {
        // Block and empty the ring first, so the same four foregrounds cannot trigger a second
        // copy.
        this.blockedUntil = Calendar.getInstance().getTimeInMillis() + 20000;
        this.timestamps = new long[4];
        this.index = 0;
        String code = ApptimizeManager.extendCode(this.context);
        // extendCode is tried first, and a fresh code is generated only when it gives null.
        if (code == null) {
            code = ApptimizeManager.generateCode(this.context);
        }
        ClipData clip = ClipData.newPlainText(STRINGS[1], STRINGS[2] + code);
        AppEnvironment.runInThread(this.context, clip, STRINGS[0]);
        ApptimizeLog.debugForced(TAG, STRINGS[3]);
    }

    // Entry point for the lifecycle listener, which cannot call the private method directly.
    static void record(PairingGesture timer, long timestamp) {
        timer.recordTimestamp(timestamp);
    }
}
