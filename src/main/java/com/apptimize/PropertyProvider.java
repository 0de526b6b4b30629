/*
 * Read-only lookup; containsKey lets callers tell a stored null from a missing name.
 */
package com.apptimize;

/**
 * Looks up the app's custom properties by name.
 */
public interface PropertyProvider {
    Object get(String name);

    boolean containsKey(String name);
}
