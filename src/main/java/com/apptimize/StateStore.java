/*
 * Gives the dashboard link one read surface over user identity, attributes, pilot groups, app
 * version and filtered results. It adds reload and setMetadata to change that state, and a
 * listener hook to hear of changes.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * The client's user and experiment state as the dashboard link sees it.
 */
interface StateStore {
    /** The listener is told (onStateChanged) whenever the results change. */
    void addListener(StateListener listener);

    /** Fetches the state anew. */
    void reload();

    /** Takes the metadata the dashboard pushed as the current metadata. */
    void setMetadata(MetadataModel metadata);

    String getUserId();

    String getAnonymousUserId();

    Map<String, Object> getUserAttributes();

    Set<String> getPilotGroups();

    String getAppVersion();

    /** The results, by key, that the filter accepts. */
    Map<String, ?> getResults(ResultFilter filter);
}
