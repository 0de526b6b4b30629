package com.apptimize;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the events that the SDK tracks about itself.
 */
class SdkManager implements EventDispatcher {
    final List<Map.Entry<EventKind, Map<String, Object>>> tracked = new CopyOnWriteArrayList<>();

    /** An Activity event happened in the foreground. */
    void onActivityEvent() {
    }

    /** The app went to the background. */
    void onAppBackground() {
    }

    /** The client finished going to the background. */
    void onBackground() {
    }

    void track(EventKind key) {
        track(key, new HashMap<String, Object>());
    }

    void track(EventKind key, Map<String, Object> params) {
        tracked.add(new AbstractMap.SimpleImmutableEntry<>(key, params));
    }

    /** Tracks a diagnostic event: a map payload gives its params, anything else is the error it names. */
    @Override
    @SuppressWarnings("unchecked")
    public void dispatch(EventKind key, Object payload) {
        track(key, payload instanceof Map ? (Map<String, Object>) payload
                : Collections.<String, Object>singletonMap("error", String.valueOf(payload)));
    }
}
