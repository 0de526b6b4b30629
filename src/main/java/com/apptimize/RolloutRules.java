/*
 * Two independent flags, read by whatever picks a device's rollout stage.
 */
package com.apptimize;

/**
 * Whether the rollout stage is forced, and whether the staged rollout is on.
 */
public interface RolloutRules {
    boolean isOverridden();

    boolean isRolloutEnabled();
}
