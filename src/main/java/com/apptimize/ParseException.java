/*
 * Unchecked and carrying only a message, with no cause, so it passes through methods that declare
 * no exceptions.
 */
package com.apptimize;

/**
 * Thrown when metadata JSON is malformed or of a format this SDK does not read.
 */
public class ParseException extends RuntimeException {
    public ParseException(String message) {
        super(message);
    }
}
