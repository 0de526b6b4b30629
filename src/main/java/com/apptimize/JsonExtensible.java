/*
 * setExtras takes the extra fields as a map; writeExtras adds them into a JSONObject being built.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * A record that keeps the extra JSON fields it came with and writes them back.
 */
public interface JsonExtensible {
    void writeExtras(JSONObject json);

    void setExtras(Map<String, Object> extras);
}
