/*
 * An event record whose payload is the builder's list of parameter maps, taken once at
 * construction and written as a single JSON array by writeJson.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event entry holding a list of parameter maps.
 */
class ParamsEventLog extends EventLogRecord {
    private final List<ParamMap> params;

    protected ParamsEventLog(final ParamsBuilder<?> builder) {
        super(builder);
        // The list is read through ParamsBuilder's static accessor, since the builder keeps it
        // private.
        this.params = ParamsBuilder.getParams(builder);
    }

    @Override
    protected void writeJson(final JSONObject json) throws JSONException {
        json.put("", ParamMap.toJsonArray(this.params));
    }
}
