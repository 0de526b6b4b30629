package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's SharedPreferences.
 */
public class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        AtomicReference<Boolean> value = new AtomicReference<>(defValue);
        try {
            new PrefsBooleanReader(this, value, context.getApplicationContext(), key, defValue).run();
        } catch (ClassCastException e) {
            // a setting of another type is stored under the same key: this one is unset
        }
        return value.get();
    }

    void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    void edit(Context context, PreferenceMigration migration) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        migration.migratePreferences(prefs, editor);
        editor.apply();
    }
}
