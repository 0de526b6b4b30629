/*
 * An analytics library the SDK may forward events to once it reports itself available; events go
 * either as attribute maps or as argument lists.
 */
package com.apptimize;

import java.util.Map;

/**
 * Another analytics library in the app that the SDK forwards events to.
 */
interface AnalyticsTarget {
    boolean isAvailable();

    String getName();

    void trackEvent(String eventName, Map<String, String> attributes);

    void trackListEvent(String eventName, String[] args);
}
