/*
 * A checked exception with only a message, so callers must catch it or declare it.
 */
package com.apptimize;

/**
 * Thrown when a condition names a split-test variable that the scope does not know.
 */
public class MissingVariableException extends Exception {
    public MissingVariableException(String message) {
        super(message);
    }
}
