/*
 * Creates a ListenerRegistration for a given AppVisibilityListener.
 */
package com.apptimize;

public interface LifecycleListenerRegistry {
    ListenerRegistration create(AppVisibilityListener handler);
}
