/*
 * Each method handles one kind of dashboard message; all except refresh receive that message's
 * JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/** What the dashboard asks of the app's screens over the live link (SyncController.withSyncListener). */
interface SyncListener {
    void refresh();

    void applyVariant(JSONObject message);

    void clearVariant(JSONObject message);

    void applyOverride(JSONObject message);

    void updateVariant(JSONObject message);

    void replaceVariants(JSONObject message);

    void selectElement(JSONObject message);
}
