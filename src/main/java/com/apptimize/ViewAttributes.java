/*
 * Builds the JSON attributes of one view for the serialized tree: the numeric id always, and the
 * resource entry name only when the view has an id and the lookup succeeds.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attributes of a view in the serialized tree: its id and the name of its id resource.
 */
class ViewAttributes extends JSONObject {
    // The keys are hidden strings, like the rest of the code's.
    private static final String ID = "";
    private static final String ID_NAME = "";

    ViewAttributes(ViewTracker tracker, View view) throws JSONException {
        put(ID, view.getId());
        // Views without an id have no resource to look up, so the name is left out.
        if (view.getId() != View.NO_ID) {
            try {
                put(ID_NAME, view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                ApptimizeLog.verbose(ViewTracker.TAG, e.toString());
            }
        }
    }
}
