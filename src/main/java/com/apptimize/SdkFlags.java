/*
 * Holds static runtime switches and a per-thread guard around hooked methods. Code that must call
 * hooked methods without firing their callbacks wraps those calls in tryStartHelper and
 * stopHelper. invoke, called for a hooked method, checks that guard on the current thread to
 * decide whether callbacks run.
 */
package com.apptimize;

/**
 * Switches of the SDK's runtime.
 */
public final class SdkFlags {
    // Set while the SDK itself is inside a block that its hooks must not see.
    private static final ThreadLocal<Boolean> helperActive = new ThreadLocal<>();

    public static int mode;
    // Set by a hook that fires for the SDK's own check.
    static volatile boolean methodCalled;

    private SdkFlags() {
    }

    /** Throwables logged outside internal mode keep only their top frame. */
    static boolean shouldTrimStackTraces() {
        return true;
    }

    /** Whether the method-hooking library started. */
    static boolean isInitialized() {
        return NativeBridge.isReady();
    }

    /** Hooks the method, once, and adds the callback to it, once; nothing when the library isn't there. */
    static void registerIfNotHooked(java.lang.reflect.Method method, MethodCallback callback) {
        NativeBridge.register(method, callback);
    }

    static void registerIfReady(java.lang.reflect.Method method, MethodCallback callback) {
        NativeBridge.register(method, callback);
    }

    /**
     * A hooked method was called: inside the SDK's own helper block only the original runs, else the
     * original and then the callbacks.
     */
    static Object invoke(Object receiver, Object hook, Object a1, Object a2, Object a3, Object a4,
                         Object a5, Object a6, Object a7, Object a8) {
        Object[] args = {a1, a2, a3, a4, a5, a6, a7, a8};
        if (Boolean.TRUE.equals(helperActive.get())) {
            return ((NativeBridge) hook).callOriginal(receiver, args);
        }
        return ((NativeBridge) hook).call(receiver, args);
    }

    /** Enters the SDK's helper block on this thread; false when it is already inside one. */
    static boolean tryStartHelper() {
        if (Boolean.TRUE.equals(helperActive.get())) {
            return false;
        }
        // Only a caller that got true here may call stopHelper. A nested caller that got false
        // must not, or it would end the outer block early.
        helperActive.set(true);
        return true;
    }

    static void stopHelper() {
        // Uses remove, not set(false), so the thread's entry is dropped and the check in invoke
        // sees null, which counts as outside the block.
        helperActive.remove();
    }
}
