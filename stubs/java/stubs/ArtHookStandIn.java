package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native ART method-hooking library, which can't be had: plain Java in its place,
 * found by the SDK under this class's name (the start property that names the hook library).
 * It takes the SDK's init (NativeHookLoader, NativeInitTask) and its hook registrations
 * (NativeBridge), and calls a hooked method's original for the SDK. It hooks nothing for real: an
 * app's plain call of a hooked method goes unseen. {@link #call} plays such a call the way the
 * library's trampoline makes it, through the SDK's callback (BoxedDispatcher.dispatch).
 */
public final class ArtHookStandIn {
    private static volatile Method dispatch;
    private static final Map<Method, Long> ids = new ConcurrentHashMap<>();
    private static final Map<Long, Method> methods = new ConcurrentHashMap<>();

    private ArtHookStandIn() {
    }

    /** The library's init: 0 once it found the SDK's callback, else 1. */
    public static int initNative(long artStart, long artEnd, long artEndX, long compilerStart, long compilerEnd,
                                 long compilerEndX, long crashStart, long crashEnd, String callbackClass,
                                 String callbackMethod, Object callbackTarget, String loggerClass, String loggerMethod,
                                 int targetSdk, int arrayBaseOffset, int arrayIndexScale, int addressSize, int pageSize,
                                 long fieldOffset, boolean qaLogs, boolean partial) {
        Class<?>[] parameters = new Class<?>[10];
        Arrays.fill(parameters, Object.class);
        parameters[1] = long.class;
        try {
            Class<?> type = callbackTarget instanceof Class ? (Class<?>) callbackTarget : Class.forName(callbackClass);
            dispatch = type.getMethod(callbackMethod, parameters);
            return 0;
        } catch (ReflectiveOperationException e) {
            return 1;
        }
    }

    public static void hookMethod(Method method, long id) {
        ids.put(method, id);
        methods.put(id, method);
    }

    public static Object callOriginal(long id, Object receiver, Object[] args) throws Throwable {
        return invoke(methods.get(id), receiver, args);
    }

    public static boolean isHooked(Method method) {
        return ids.containsKey(method);
    }

    /** The app calls the method: a hooked one goes through the SDK's callback, any other runs as it is. */
    public static Object call(Object receiver, Method method, Object... args) throws Throwable {
        Long id = ids.get(method);
        if (id == null || dispatch == null) {
            return invoke(method, receiver, args);
        }
        Object[] arguments = new Object[10];
        arguments[0] = receiver;
        arguments[1] = id;
        System.arraycopy(args, 0, arguments, 2, args.length);
        return invoke(dispatch, null, arguments);
    }

    private static Object invoke(Method method, Object receiver, Object[] args) throws Throwable {
        method.setAccessible(true);
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
