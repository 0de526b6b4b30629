/*
 * A PropertyException subtype whose message is passed unchanged to the superclass.
 */
package com.apptimize;

/**
 * A property that a view can't give in an expected way; it is logged only when verbose.
 */
class SuppressedPropertyException extends PropertyException {
    SuppressedPropertyException(String message) {
        super(message);
    }
}
