/*
 * Typed access to one view property: its declaring view class, a reflective setter, and read and
 * write that may throw PropertyException.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view class; its setter is the method that the SDK hooks.
 */
public interface ViewProperty<T, V> {
    Class<V> getViewClass();

    Method getSetterMethod() throws NoSuchMethodException;

    void applyValue(V view, T value) throws PropertyException;

    T readValue(V view) throws PropertyException;
}
