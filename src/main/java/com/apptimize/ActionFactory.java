package com.apptimize;

public interface ActionFactory {
    Response create(AppVisibilityListener handler);
}
