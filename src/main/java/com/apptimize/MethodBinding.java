/*
 * Mirrors calls on one bound target across processes. invoke reports a call made here to
 * session.sink, unless that call was itself a replay. trackResult replays a call from another
 * process under the target's lock, with the replaying flag raised. flush sends the target's
 * current value over session.bridge. The methods map, keyed by method name, is the only route by
 * which a replay reaches the target.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The bound methods of a {@link BindTarget}, registered by name in a {@link Session}: a call made on the
 * target in one process is sent to the others, which run it on their own target.
 */
class MethodBinding {
    private static final String TAG = MethodBinding.class.getSimpleName();

    private final BindTarget target;
    private final Session session;
    private final String name;
    private final Map<String, Method> methods;
    private final Counter errors = new Counter();
    /**
     * Volatile so that a thread other than the replaying one sees the flag without taking the
     * target's lock.
     */
    private volatile boolean replaying;

    MethodBinding(BindTarget target, Session session, String name, Map<String, Method> methods) {
        this.target = target;
        this.session = session;
        this.name = name;
        this.methods = methods;
    }

    BindTarget getBindTarget() {
        return target;
    }

    Counter errors() {
        return errors;
    }

    /** True while a call from another process runs here. */
    boolean getMode() {
        return replaying;
    }

    /** Sends a call that ran on the target here to the other processes, unless it came from them. */
    void invoke(String method, boolean replaying, Object[] args) {
        // A replayed call is not recorded, so it is not sent back to the processes it came from.
        if (!replaying) {
            session.sink.recordEvent(name, method, target.getValue(), args);
        }
    }

    /** Runs a call from another process on the target here and returns the target's value after it. */
    long trackResult(String method, Object[] args) {
        // Holding the target's lock serializes replays on one target, so the value read at the end
        // is the one this call left.
        synchronized (target) {
            replaying = true;
            try {
                // The method name must be a key of methods, and args must fit that method's
                // parameters.
                methods.get(method).invoke(target, args);
            } catch (ReflectiveOperationException e) {
                ApptimizeLog.error(TAG, "bound call " + name + "." + method + " failed", e);
            } finally {
                // Cleared in finally so that a failed replay does not leave the binding marked as
                // replaying.
                replaying = false;
            }
            return target.getValue();
        }
    }

    /** Pushes the target's value from the hub to the other processes. */
    void flush() {
        session.bridge.sendValue(name, target.getValue());
    }
}
