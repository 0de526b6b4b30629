/*
 * Collects the app's start-up settings through chained setters, each of which returns the same
 * object. The rollout flags are also read through the RolloutRules interface. The nested LogLevel
 * enum orders the severities that ApptimizeLog compares.
 */
package com.apptimize;

/**
 * Options an app passes to the start of the SDK.
 */
public class ApptimizeOptions implements RolloutRules {

    /** Log levels in increasing severity. */
    public enum LogLevel {
        /**
         * The declaration order is the severity order: ApptimizeLog compares ordinals, and a
         * message passes the threshold when its ordinal is at least the threshold's ordinal.
         */
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        /**
         * The enum constant's name is the level tag that ApptimizeLog sends with each remote
         * report.
         */
        public String getTag() {
            return name();
        }
    }

    private String deviceName;
    private boolean rolloutOverridden;
    private boolean rolloutEnabled;
    private boolean explicitEnablingRequired;
    /**
     * This is the only option whose default is on; the booleans below default to false and the
     * device name defaults to null.
     */
    private boolean devicePairingEnabled = true;
    private boolean developerModeDisabled;

    /**
     * Every setter returns this, so several options can be set in one chained expression.
     */
    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setRolloutOverridden(boolean rolloutOverridden) {
        this.rolloutOverridden = rolloutOverridden;
        return this;
    }

    @Override
    public boolean isOverridden() {
        return rolloutOverridden;
    }

    public ApptimizeOptions setRolloutEnabled(boolean rolloutEnabled) {
        this.rolloutEnabled = rolloutEnabled;
        return this;
    }

    @Override
    public boolean isRolloutEnabled() {
        return rolloutEnabled;
    }

    /** When set, only Activities marked {@link ApptimizeExplicitlyEnabled} bring new metadata on foreground. */
    public ApptimizeOptions setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
        return this;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    /** Whether this device may be paired with the dashboard; on unless turned off. */
    public ApptimizeOptions setDevicePairingEnabled(boolean devicePairingEnabled) {
        this.devicePairingEnabled = devicePairingEnabled;
        return this;
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    /** When set, a debuggable build does not pair at once. */
    public ApptimizeOptions setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
        return this;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }
}
