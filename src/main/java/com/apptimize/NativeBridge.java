/*
 * Pairs hooked methods with their callbacks and ids. register asks the library to hook a method
 * once, then records it in two maps. resolve turns an id from the trampoline back into its
 * NativeBridge. call runs the original through the library and then each callback. Nothing is
 * hooked until setLibrary has been given the library's entry class.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Java side of the native method-hook library. It hands the library each method to hook under an
 * id and keeps the method's callbacks. When the library's trampoline comes back through
 * {@link BoxedDispatcher} with that id, the library calls the original method, and then the callbacks
 * hear of the call.
 */
final class NativeBridge {
    static final String TAG = NativeBridge.class.getSimpleName();

    private static volatile Class<?> library;
    /**
     * A plain HashMap, touched only inside the synchronized register.
     */
    private static final Map<Method, NativeBridge> byMethod = new HashMap<>();
    /**
     * Concurrent because resolve reads it without taking register's lock.
     */
    private static final Map<Long, NativeBridge> byId = new ConcurrentHashMap<>();

    final long id;
    final Method method;
    final List<MethodCallback> callbacks = new CopyOnWriteArrayList<>();

    private NativeBridge(long id, Method method) {
        this.id = id;
        this.method = method;
    }

    /** The library's Java entry, once its init succeeded. */
    static void setLibrary(Class<?> entry) {
        library = entry;
    }

    static boolean isReady() {
        return library != null;
    }

    /** Adds the callback to the method's hook; the library hooks a method the first time. */
    static synchronized void register(Method method, MethodCallback callback) {
        // Before the library is ready, callbacks are dropped, not queued.
        if (library == null) {
            return;
        }
        NativeBridge hook = byMethod.get(method);
        if (hook == null) {
            // Ids count up from 1, because no entry is ever removed: the first method gets 1, the
            // second 2.
            hook = new NativeBridge(byMethod.size() + 1, method);
            try {
                library.getMethod("hookMethod", Method.class, long.class).invoke(null, method, hook.id);
            } catch (ReflectiveOperationException e) {
                ApptimizeLog.warning(TAG, method.toString(), e);
                // Nothing is stored on failure, so a later register for the same method tries
                // hooking again.
                return;
            }
            byMethod.put(method, hook);
            byId.put(hook.id, hook);
        }
        // Adding the same callback twice leaves a single entry.
        if (!hook.callbacks.contains(callback)) {
            hook.callbacks.add(callback);
        }
    }

    static Object resolve(Long id) {
        return byId.get(id);
    }

    /** The hooked method was called with these arguments: it runs, then its callbacks hear of it. */
    Object call(Object receiver, Object[] args) {
        // Fits the arguments to the parameter count: two parameters and three arguments keep the
        // first two, and missing ones become null.
        Object[] actual = Arrays.copyOf(args, method.getParameterTypes().length);
        // The original runs first. If it throws, the exception propagates and no callback runs.
        Object result = callOriginal(receiver, actual);
        for (MethodCallback callback : callbacks) {
            try {
                callback.invoke(method, receiver, actual);
                callback.invoke(method, receiver, actual, result);
            } catch (RuntimeException e) {
                // One callback's failure is logged and the remaining callbacks still run. If the
                // three-argument overload throws, that callback's four-argument overload is
                // skipped.
                ApptimizeLog.error(TAG, method.toString(), e);
            }
        }
        return result;
    }

    Object callOriginal(Object receiver, Object[] args) {
        try {
            return library.getMethod("callOriginal", long.class, Object.class, Object[].class)
                    .invoke(null, id, receiver, Arrays.copyOf(args, method.getParameterTypes().length));
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper: runtime exceptions and errors are rethrown as is,
            // and checked causes are wrapped in RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
