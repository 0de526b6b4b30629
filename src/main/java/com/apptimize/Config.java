package com.apptimize;

/**
 * Build switches of the SDK.
 */
final class Config {
    static RolloutStage rolloutStageOverride = RolloutStage.NONE;

    private Config() {
    }
}
