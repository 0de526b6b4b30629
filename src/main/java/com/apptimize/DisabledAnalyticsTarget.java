/*
 * An AnalyticsTarget that always reports itself unavailable, gives its simple class name as its
 * name, and ignores every event it is handed.
 */
package com.apptimize;

import java.util.Map;

/**
 * The first of the client's built-in forwarding targets. It finds no library and stays off.
 */
class DisabledAnalyticsTarget implements AnalyticsTarget {
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getName() {
        return DisabledAnalyticsTarget.class.getSimpleName();
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> attributes) {
    }

    @Override
    public void trackListEvent(String eventName, String[] args) {
    }
}
