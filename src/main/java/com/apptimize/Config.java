/*
 * Static, mutable switches read across the SDK; the rollout stage override starts at NONE and the
 * int flags at zero.
 */
package com.apptimize;

/**
 * Build switches of the SDK.
 */
final class Config {
    // Turns on the internal debug recorders.
    static boolean enabled;
    static RolloutStage rolloutStageOverride = RolloutStage.NONE;
    static int flowFlag;
    static int controlFlag;

    private Config() {
    }
}
