/*
 * Lookup by string key that returns an untyped value for a path parameter.
 */
package com.apptimize;

/**
 * Supplies a path parameter's value by key.
 */
public interface ValueSource {
    Object getValue(String key);
}
