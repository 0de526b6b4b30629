/*
 * Lists a view group's child ids in index order as a JSON array.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * The ids of a view group's children, in their order.
 */
final class ChildrenSerializer {
    private ChildrenSerializer() {
    }

    static JSONArray serialize(ViewGroup group) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            // A child without an id adds View.NO_ID, so ids in the array can repeat.
            ids.put(group.getChildAt(i).getId());
        }
        return ids;
    }
}
