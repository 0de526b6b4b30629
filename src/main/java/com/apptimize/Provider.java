/*
 * Supplies a value of type E on demand through its single get method.
 */
package com.apptimize;

public interface Provider<E> {
    E get();
}
