package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that the main thread runs now or after a delay, and that notes that it ran.
 */
class ReadyGate {
    /**
     * One Handler on the main looper, shared by every instance and created when the class loads.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    final Object lock = new Object();
    final Runnable callback;
    boolean ready;

    ReadyGate(Runnable callback) {
        this.callback = callback;
    }

    /**
     * runNow runs a ReadyFlagSetter on the caller's thread, while runAfter posts one to the main
     * thread after the delay.
     */
    void runNow() {
        new ReadyFlagSetter(this).run();
    }

    void runAfter(long delayMillis) {
        handler.postDelayed(new ReadyFlagSetter(this), delayMillis);
    }
}
