/*
 * Reads and writes one named property of a view class by reflection. The capitalized name is
 * joined to a set, get or is prefix. All reflective failures reach the caller as PropertyException
 * or its suppressed form.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A view property reached through its bean methods: {@code set<Name>(type)} and {@code get<Name>()}
 * ({@code is<Name>()} for a boolean).
 */
final class MethodRef<T, V> implements ViewProperty<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueType;
    private final String name;

    private MethodRef(Class<V> viewClass, Class<T> valueType, String name) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        // Capitalizes only the first letter: "alpha" becomes "Alpha", giving setAlpha and
        // getAlpha. An empty name is kept unchanged.
        this.name = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    static <T, V> MethodRef<T, V> of(Class<V> viewClass, Class<T> valueType, String name) {
        return new MethodRef<>(viewClass, valueType, name);
    }

    @Override
    public Class<V> getViewClass() {
        return viewClass;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, and needs an exact match
        // on the parameter type: int.class and Integer.class differ.
        return viewClass.getMethod("set" + name, valueType);
    }

    @Override
    public void applyValue(V view, T value) throws PropertyException {
        try {
            call(getSetterMethod(), view, value);
        } catch (NoSuchMethodException e) {
            // A view class with no matching setter fails as an ordinary PropertyException.
            throw new PropertyException(e.toString());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T readValue(V view) throws PropertyException {
        try {
            // Only the primitive boolean.class selects the "is" prefix; the wrapper Boolean.class
            // still uses "get".
            return (T) call(viewClass.getMethod((valueType == Boolean.TYPE ? "is" : "get") + name), view);
        } catch (NoSuchMethodException e) {
            // A missing getter throws the suppressed form, unlike a missing setter.
            throw new SuppressedPropertyException(e.toString());
        }
    }

    private static Object call(Method method, Object view, Object... args) throws PropertyException {
        try {
            return method.invoke(view, args);
        } catch (IllegalAccessException e) {
            throw new PropertyException(e.toString());
        } catch (InvocationTargetException e) {
            // Reports the exception thrown inside the view's method, not the reflective wrapper
            // around it.
            throw new PropertyException(e.getCause().toString());
        }
    }
}
