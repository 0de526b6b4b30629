package com.apptimize;

public interface ActionFactory {
    Response create(LifecycleHandler handler);
}
