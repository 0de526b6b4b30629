/*
 * A checked exception carrying a message, so callers must declare or handle unsupported salt
 * steps.
 */
package com.apptimize;

/**
 * Thrown when a hash bucket's salt chain holds a step that the hash cannot use.
 */
public class UnsupportedRuleException extends Exception {
    public UnsupportedRuleException(String message) {
        super(message);
    }
}
