/*
 * Callback interface that receives timestamps and named events with their kind and property map.
 */
package com.apptimize;

import java.util.Map;

public interface EventCallback {

    void onTimestamp(long timestamp);

    void onEvent(final String eventName, final EventKind key, final Map<String, Object> properties);

}
