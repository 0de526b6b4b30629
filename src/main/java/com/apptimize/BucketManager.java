/*
 * Assigns the device a rollout stage and answers static queries about it. init stores the caller's
 * stage, calls loadState to fill lastState from a configured override or a persisted number, then
 * resolves currentState from the rollout rules, the saved stage, the given stage, or a bucket
 * derived from the UUID; a NONE result becomes DEFAULT. The query methods read only currentState.
 * loadState must run before any bucketing, because isInRollout treats a matching lastState as
 * already in that stage.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class BucketManager
{
    private static final String[] strings;
    private static final String TAG;
    private static RolloutStage currentState;
    private static RolloutStage lastState;

    /**
     * When branchFlag is false, each assignment followed by a break ends resolution. Overridden
     * rules pick the saved stage, else ACTIVE if rollout is enabled, else the caller's stage.
     * Otherwise the order is: saved stage, caller's stage if not NONE, then UUID bucketing.
     */
    public static void init(final Context context, final RolloutStage currentState, final String uuidString, final RolloutRules rolloutRules) {
        final boolean flag = Apptimize.branchFlag;
        BucketManager.currentState = currentState;
        loadState(context);
        UUID uuid;
        // A string that fails to parse as a UUID makes init return here, leaving currentState as
        // the caller's stage, possibly NONE, with no DEFAULT fallback and no log.
        try {
            uuid = UUID.fromString(uuidString);
        }
        catch (Exception ex) {
            return;
        }
        resolved: {
            if (rolloutRules.isOverridden()) {
                if (BucketManager.lastState != RolloutStage.NONE) {
                    BucketManager.currentState = BucketManager.lastState;
                    if (!flag) {
                        break resolved;
                    }
                }
                if (rolloutRules.isRolloutEnabled()) {
                    BucketManager.currentState = RolloutStage.ACTIVE;
                    if (!flag) {
                        break resolved;
                    }
                }
                BucketManager.currentState = currentState;
                if (!flag) {
                    break resolved;
                }
            }
            if (BucketManager.lastState != RolloutStage.NONE) {
                BucketManager.currentState = BucketManager.lastState;
                if (!flag) {
                    break resolved;
                }
            }
            if (currentState != RolloutStage.NONE) {
                BucketManager.currentState = currentState;
                if (!flag) {
                    break resolved;
                }
            }
            if (rolloutRules.isRolloutEnabled()) {
                // With rollout enabled the device is ACTIVE or INACTIVE, and is upgraded to
                // PARTIAL only if it also falls inside the PARTIAL fraction; the break on the next
                // line ends resolution in every other case.
                BucketManager.currentState = isInRollout(uuid, RolloutStage.ACTIVE) ? RolloutStage.ACTIVE : RolloutStage.INACTIVE;
                if (BucketManager.currentState != RolloutStage.ACTIVE || !isInRollout(uuid, RolloutStage.PARTIAL)) {
                    break resolved;
                }
                BucketManager.currentState = RolloutStage.PARTIAL;
                if (!flag) {
                    break resolved;
                }
            }
            // Reached with rollout disabled: SUSPENDED is tested before PARTIAL, so a device
            // inside both fractions ends up SUSPENDED.
            if (isInRollout(uuid, RolloutStage.SUSPENDED)) {
                BucketManager.currentState = RolloutStage.SUSPENDED;
                if (!flag) {
                    break resolved;
                }
            }
            if (isInRollout(uuid, RolloutStage.PARTIAL)) {
                BucketManager.currentState = RolloutStage.PARTIAL;
            }
        }
        // Nothing matched and the caller passed NONE, so the device gets DEFAULT rather than NONE.
        if (BucketManager.currentState == RolloutStage.NONE) {
            BucketManager.currentState = RolloutStage.DEFAULT;
        }
        ApptimizeLog.debugLocal(BucketManager.TAG, BucketManager.strings[0] + BucketManager.currentState.getValue());
    }
    
    public static int getStateValue() {
        return BucketManager.currentState.getValue();
    }
    
    public static boolean isActive() {
        return BucketManager.currentState == RolloutStage.ACTIVE || BucketManager.currentState == RolloutStage.PARTIAL;
    }
    
    public static boolean isSuspended() {
        return BucketManager.currentState == RolloutStage.SUSPENDED;
    }
    
    public static boolean isPartial() {
        return BucketManager.currentState == RolloutStage.PARTIAL;
    }
    
    // Maps the low 28 bits of the UUID onto [0, 1] and compares against the stage's fraction.
    private static boolean isInRollout(final UUID uuid, final RolloutStage rolloutStage) {
        // Example: low 28 bits equal to 0x8000000 give 134217728 / 268435455, about 0.5000000019,
        // which is not below a fraction of 0.5, so that UUID is outside the stage.
        return BucketManager.lastState == rolloutStage || (uuid.getLeastSignificantBits() & 0xFFFFFFFL) / 268435455.0 < rolloutStage.getFraction();
    }
    
    private static void loadState(final Context context) {
        final boolean flag = Apptimize.branchFlag;
        // A configured override takes precedence over the stored file, and the file is not read at
        // all.
        if (Config.rolloutStageOverride != RolloutStage.NONE) {
            BucketManager.lastState = Config.rolloutStageOverride;
            ApptimizeLog.debugLocal(BucketManager.TAG, BucketManager.strings[2] + BucketManager.lastState.getValue());
            return;
        }
        BucketManager.lastState = RolloutStage.NONE;
        long value = BucketManager.lastState.getValue();
        // The directory and file name both come from the string table; a missing file leaves value
        // at NONE's number.
        final String stored = DeviceIds.readFile(new File(BucketManager.strings[5], BucketManager.strings[4]));
        if (stored != null) {
            try {
                value = Long.parseLong(stored);
            }
            catch (Exception ex) {
                // An unparsable stored value is logged and value keeps NONE's number, so lastState
                // stays NONE.
                ApptimizeLog.errorLocal(BucketManager.TAG, BucketManager.strings[1] + stored, ex);
            }
        }
        final RolloutStage[] values = RolloutStage.values();
        // With branchFlag false, the loop stops at the first stage whose value equals the stored
        // number; a number that matches no stage leaves lastState at NONE.
        for (int length = values.length, i = 0; i < length; ) {
            final RolloutStage stage = values[i];
            if (stage.getValue() == value) {
                BucketManager.lastState = stage;
                if (!flag) {
                    break;
                }
            }
            ++i;
            if (flag) {
                break;
            }
        }
        if (stored != null) {
            ApptimizeLog.debugLocal(BucketManager.TAG, BucketManager.strings[3] + BucketManager.lastState.getValue());
        }
    }
    
    // Decodes the obfuscated string table.
    static {
        final String[] array = { "", "", "", "", "", "" };
        for (int n = 0; n < array.length; ++n) {
            final char[] chars = array[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 76;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                ++i;
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
        TAG = BucketManager.class.getSimpleName();
        // Both stages start as NONE, so getStateValue and the is* queries report NONE's value
        // until init assigns a stage.
        BucketManager.currentState = RolloutStage.NONE;
        BucketManager.lastState = RolloutStage.NONE;
    }
}
