/*
 * Keeps a process-wide map from var name to the ApptimizeVars registered under it. register
 * returns an already-registered var with the same name and an equal type, or with both types null,
 * instead of adding the candidate; both methods lock on the class, but getRegistry returns the map
 * itself, not a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarRegistry {

    private static final String className = VarRegistry.class.getSimpleName();
    private static final Map<String, List<ApptimizeVar<?>>> registry = new HashMap<>();
    private static final String MESSAGE_DUPLICATE_VAR;


    // Decodes the XOR-obfuscated message.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        MESSAGE_DUPLICATE_VAR = new String(chars).intern();
    }

    /**
     * Registers the provided <code>ApptimizeVar</code> under its name, unless a
     * var with the same name and an equal type is already registered.
     *
     * @return the registered (already or now) <code>ApptimizeVar</code>.
     */
    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> candidate) {
        int flag = Flags.breakFlag;
        String name = VarAccess.getName(candidate);
        boolean varExists = registry.containsKey(name);
        // A name seen before is logged even when a var of a new type is added to its list below.
        if (varExists) {
            ApptimizeLog.debugForced(className, MESSAGE_DUPLICATE_VAR + TriggerAction.swapLeadingToken(name));
        }
        // With breakFlag zero, a list is created only for an unseen name, so earlier vars under
        // that name are kept.
        if (!varExists || flag != 0) {
            registry.put(name, new ArrayList<>());
        }
        List<ApptimizeVar<?>> candidates = registry.get(name);
        for (ApptimizeVar<?> existing : candidates) {
            // varExists is reused to mean a type match: a null type matches only another null
            // type, so null against String is no match.
            varExists = VarAccess.getType(candidate) == null;
            if (varExists) {
                varExists = VarAccess.getType(existing) == null;
            } else {
                varExists = VarAccess.getType(candidate).equals(VarAccess.getType(existing));
            }
            if (varExists) {
                return (ApptimizeVar<T>) existing;
            }
            if (flag != 0) {
                break;
            }
        }
        // No match was found, so one name can end up holding several vars that differ by type.
        registry.get(name).add(candidate);
        return candidate;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return registry;
    }
}
