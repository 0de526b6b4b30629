package com.apptimize;

public interface ActionFactory {
    Response create(ActivityLifecycleListener3 handler);
}
