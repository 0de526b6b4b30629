/*
 * A preference migration that puts the given setting string into the editor under a key from
 * AppEnvironment's string table; it never commits the editor itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Saves a setting in the SDK's preferences.
 */
final class SettingValue implements PreferenceMigration {
    private final String setting;

    SettingValue(String setting) {
        this.setting = setting;
    }

    @Override
    public void migratePreferences(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(AppEnvironment.stringTable[34], setting);
    }
}
