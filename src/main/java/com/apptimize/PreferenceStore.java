/*
 * One shared instance reads and writes typed values in a single private SharedPreferences file.
 * Every write uses apply, so the value is in memory at once and reaches disk later. Every read
 * returns the caller's default when the stored value has another type. edit runs a whole
 * PreferenceMigration against one editor.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's SharedPreferences.
 */
public class PreferenceStore {
    /**
     * Created eagerly at class load; getInstance always returns this same object.
     */
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences getPrefs(Context context) {
        // The file name is the class's full name, so renaming or moving the class points at a new,
        // empty file.
        return context.getSharedPreferences(PreferenceStore.class.getName(), Context.MODE_PRIVATE);
    }

    // Every getter gives the default when the value under the key has another type.
    String getString(Context context, String key, String defValue) {
        try {
            return getPrefs(context).getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        // The AtomicReference gives PrefsBooleanReader a place to leave its answer, and it starts
        // at the default.
        AtomicReference<Boolean> value = new AtomicReference<>(defValue);
        try {
            // run is called directly, so the read happens on the calling thread and a type
            // mismatch inside it lands in the catch below.
            new PrefsBooleanReader(this, value, context.getApplicationContext(), key, defValue).run();
        } catch (ClassCastException e) {
            return defValue;
        }
        return value.get();
    }

    void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    Date getDate(Context context, String key, Date defValue) {
        try {
            SharedPreferences prefs = getPrefs(context);
            // The contains check is needed because getLong's fallback of 0 would otherwise turn a
            // missing key into the 1970 epoch instead of defValue.
            return prefs.contains(key) ? new Date(prefs.getLong(key, 0L)) : defValue;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    void putDate(Context context, String key, Date value) {
        // Stored as epoch millis, the form getDate reads back; a null value throws
        // NullPointerException.
        getPrefs(context).edit().putLong(key, value.getTime()).apply();
    }

    void edit(Context context, PreferenceMigration migration) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // All of the migration's changes go into one apply. If migratePreferences throws, apply
        // never runs and nothing is written.
        migration.migratePreferences(prefs, editor);
        editor.apply();
    }
}
