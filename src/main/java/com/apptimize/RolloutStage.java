/*
 * Each stage carries a stored int and a fraction of devices. The stored values run 0 to 5 in
 * declaration order, and since they are persisted, existing constants must keep their numbers.
 */
package com.apptimize;

/**
 * The stage of the SDK's staged rollout that a device is in, with its stored value and the
 * fraction of devices (by UUID) that the stage takes in.
 */
public enum RolloutStage {
    /**
     * NONE, DEFAULT and INACTIVE take no devices, ACTIVE takes half, PARTIAL a tenth and SUSPENDED
     * one in a hundred.
     */
    NONE(0, 0.0),
    DEFAULT(1, 0.0),
    ACTIVE(2, 0.5),
    INACTIVE(3, 0.0),
    PARTIAL(4, 0.1),
    SUSPENDED(5, 0.01);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
