/*
 * Registers ViewBinding handlers in a two-level map keyed by view class name and handler name, and
 * resolves or collects them for a view by walking its class and superclasses. register stores a
 * handler and, when its mapper yields a setter method, hooks that method through SdkFlags with a
 * ViewPropertyCallback built from the node factory. The factory must be set through setNodeFactory
 * beforehand, or the hook is skipped and an error is logged. A later registration under the same
 * class and name replaces the earlier one.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHandlerRegistry {

    public static final String TAG = ViewHandlerRegistry.class.getSimpleName();

    /**
     * Log message texts, filled once by the static block and read by fixed index in the methods
     * below.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        // Each character is XORed with a mask chosen by its index modulo 5, and the resulting
        // string is interned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            STRINGS[i] = new String(chars).intern();
        }
    }

    /**
     * The outer key is the fully qualified name from Class.getName and the inner key the handler
     * name; both maps are plain HashMaps accessed without synchronization.
     */
    private final Map<String, Map<String, ViewBinding<?, ?, ?>>> handlersByClass = new HashMap<>();
    /**
     * Null until setNodeFactory is called; attachMethod checks it before hooking anything.
     */
    private ViewNodeFactory nodeFactory;


    private static void validateHandler(ViewBinding<?, ?, ?> handler) {
        Class valueType = handler.getValueInfo().getType();
        // Only logs: a handler whose value type is a Drawable or WrappedDrawable and whose name
        // ImageLoader.isSupportedScheme rejects is reported as an error, but addToMap still stores
        // it.
        if ((Drawable.class.isAssignableFrom(valueType) || WrappedDrawable.class.isAssignableFrom(valueType)) && !ImageLoader.isSupportedScheme(handler.getName())) {
            ApptimizeLog.error(TAG, STRINGS[6] + handler.getName() + STRINGS[7]);
        }
    }

    /**
     * Stores the handler under the name of its view class, without hooking its setter.
     */
    public ViewBinding addToMap(ViewBinding<?, ?, ?> handler) {
        boolean modifierFlag = DebugFlags.flag;
        // Keyed by the mapper's view class, so lookups find the handler for views of that class or
        // any subclass.
        String className = handler.getMapper().getViewClass().getName();
        validateHandler(handler);
        // The inner map is created on first use of a class name; the put below then overwrites any
        // earlier handler with the same name for that class.
        if (!handlersByClass.containsKey(className)) {
            handlersByClass.put(className, new HashMap<String, ViewBinding<?, ?, ?>>());
        }

        handlersByClass.get(className).put(handler.getName(), handler);
        if (DebugFlags.flag) {
            DebugFlags.flag = !modifierFlag;
        }
        return handler;
    }

    private void attachMethod(ViewBinding<?, ?, ?> handler, Method method) {
        if (method == null) {
            // A null setter is only logged at debug level, and nothing is hooked or recorded on
            // the handler.
            ApptimizeLog.debugLocal(TAG, STRINGS[5] + handler);
            return;
        }
        // With a factory set, the setter is registered with SdkFlags under a ViewPropertyCallback
        // and also recorded on the handler.
        if (nodeFactory != null) {
            SdkFlags.registerIfReady(method, new ViewPropertyCallback(nodeFactory, handler, method));
            handler.addMethod(method);
            if (!DebugFlags.flag) {
                return;
            }
        }
        ApptimizeLog.error(TAG, STRINGS[4]);
    }

    public <S, T, V> ViewBinding<S, T, V> register(ViewBinding<S, T, V> handler) {
        // addToMap runs first, so the handler stays findable even when getSetterMethod throws
        // NoSuchMethodException, which is only logged as a warning.
        addToMap(handler);
        try {
            Method method = handler.getMapper().getSetterMethod();
            attachMethod(handler, method);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warning(TAG, STRINGS[3] + handler.getName(), e);
        }
        return handler;
    }

    /**
     * Hooks a method the caller already has, without adding the handler to the map as register
     * does.
     */
    public void bindMethod(ViewBinding<?, ?, ?> handler, Method method) {
        attachMethod(handler, method);
    }

    public ViewBinding<?, ?, ?> findHandler(Object view, String handlerName) {
        // Calls getClass on the view, so a null view throws NullPointerException.
        return findHandlerInHierarchy(view.getClass(), handlerName);
    }

    /**
     * Recursive lookup that checks the class's own map first and then its superclass, returning
     * null after Object. The nearest class with a matching name wins, so a subclass entry shadows
     * one registered for a superclass.
     */
    private ViewBinding<?, ?, ?> findHandlerInHierarchy(Class<?> clazz, String handlerName) {
        if (clazz == null) {
            return null;
        }

        Map<String, ViewBinding<?, ?, ?>> handlers = handlersByClass.get(clazz.getName());
        if (handlers != null && handlers.containsKey(handlerName)) {
            return handlers.get(handlerName);
        } else {
            return findHandlerInHierarchy(clazz.getSuperclass(), handlerName);
        }
    }

    /**
     * Collects the JSON values of all handlers registered for the view's class and its superclasses.
     * @param view The view to read
     * @return A JSONArray with one entry per handler that produced a value
     */
    public JSONArray collectData(View view) {
        boolean debugFlag = DebugFlags.flag;
        Class<?> clazz = view.getClass();

        JSONArray properties = new JSONArray();

        // Walks from the runtime class through every superclass, so a name registered at several
        // levels adds one entry per level, unlike findHandler, which stops at the nearest.
        while (clazz != null) {
            Map<String, ViewBinding<?, ?, ?>> handlers = handlersByClass.get(clazz.getName());
            if (handlers != null || debugFlag) {
                // Within one class, entries follow HashMap iteration order, which is unspecified,
                // so the array order is not fixed.
                for (ViewBinding<?, ?, ?> handler : handlers.values()) {
                    try {
                        JSONObject property = handler.toJson(view);

                        // A null result is logged at info level and the handler is skipped.
                        if (property == null) {
                            ApptimizeLog.info(TAG, String.format(STRINGS[2], handler.getName(), view));
                            if (!debugFlag) {
                                continue;
                            }
                        }
                        properties.put(property);
                    } catch (JSONException jsonException) {
                        // A JSON failure is logged and only that handler is skipped; the loop goes
                        // on with the rest.
                        ApptimizeLog.info(TAG, String.format(STRINGS[0], handler.getName(), view), jsonException);
                    } catch (PropertyException e) {
                        // SuppressedPropertyException is logged only under DebugSwitches.verbose
                        // or the debug flag; every other PropertyException is logged at debug
                        // level.
                        if (!(e instanceof SuppressedPropertyException) || DebugSwitches.verbose || debugFlag) {
                            ApptimizeLog.debug(TAG,
                                    String.format(STRINGS[1], handler.getName(), view), e);
                        }
                    }

                    if (debugFlag) {
                        break;
                    }
                }
            }
            clazz = clazz.getSuperclass();

            if (debugFlag) {
                break;
            }
        }
        return properties;
    }

    /**
     * Must be set before register or bindMethod for setters to be hooked; callbacks already
     * created keep the factory they were given.
     */
    public void setNodeFactory(ViewNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

}
