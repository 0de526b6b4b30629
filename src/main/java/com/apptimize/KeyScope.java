/*
 * Enum with a single constant whose prefix is fixed at construction.
 */
package com.apptimize;

/**
 * A namespace of property keys: its keys are stored with its prefix in front.
 */
public enum KeyScope {
    // The prefix is a hidden string, like the rest of the code's.
    DEFAULT("");

    private final String prefix;

    KeyScope(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * @return the key without this scope's prefix, or null when the key is not in this scope
     */
    public String getUnqualifiedKey(String qualifiedKey) {
        // The same prefix is both tested and cut off, so prefix plus "x" yields "x"; a key that
        // does not start with the prefix yields null, and a null key throws NullPointerException.
        return qualifiedKey.startsWith(prefix) ? qualifiedKey.substring(prefix.length()) : null;
    }
}
