/*
 * Takes no arguments, so a listener reads the new settings itself.
 */
package com.apptimize;

/**
 * Told when the SDK settings changed.
 */
interface SettingsListener {
    void onSettingsChanged();
}
