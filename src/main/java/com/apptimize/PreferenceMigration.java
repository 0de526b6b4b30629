/*
 * Contract for copying settings from an old preferences store into the editor of a new store.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceMigration {

    public void migratePreferences(
            SharedPreferences oldPreferences, SharedPreferences.Editor newPreferencesEditor);
}
