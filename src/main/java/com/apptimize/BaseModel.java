/*
 * Defines what every downloaded metadata model provides: JSON output, a version, tags and events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of a downloaded metadata model.
 */
public abstract class BaseModel {
    public abstract JSONObject toJson() throws JSONException;

    public abstract int getVersion();

    public abstract List<String> getTags();

    public abstract List<Event> getEvents();
}
