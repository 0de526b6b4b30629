/*
 * Immutable bundle of the user ids, attributes, pilot groups, app version, device and time that
 * VariantJson copies into each reported variant. The map and the set are stored as given, so later
 * changes to them by the caller show through.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** The user and device that the variants are reported for (SyncController.reportVariants). */
class VariantContext {
    final String userId;
    final String anonymousUserId;
    final Map<String, Object> userAttributes;
    final Set<String> pilotGroups;
    final String appVersion;
    final String device;
    final long time;

    VariantContext(String userId, String anonymousUserId, Map<String, Object> userAttributes, Set<String> pilotGroups,
                   String appVersion, String device, long time) {
        this.userId = userId;
        this.anonymousUserId = anonymousUserId;
        this.userAttributes = userAttributes;
        this.pilotGroups = pilotGroups;
        this.appVersion = appVersion;
        this.device = device;
        this.time = time;
    }
}
