/*
 * Immutable pairing of a string key with a string value.
 */
package com.apptimize;

public class NameValuePair {
    public final String key;
    public final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
