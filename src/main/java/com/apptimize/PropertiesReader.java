/*
 * Static helpers that each read one key from java.util.Properties. Most return null when the key
 * is unset. getDashboardUrl falls back to ServerUrls.defaultUrl(), and isDeveloperMode falls back
 * to false. All but getHookLibrary throw NullPointerException on null properties.
 */
package com.apptimize;

import java.util.Properties;

/**
 * Reads the SDK's settings from the properties an app hands to the start.
 */
public final class PropertiesReader {
    static final String DEVICE_PAIRING = "devicePairing";
    static final String DEVELOPER_MODE = "developerMode";
    static final String DASHBOARD_URL = "dashboardUrl";
    static final String PAIRING_URL = "pairingUrl";
    static final String METADATA_URL = "metadataUrl";
    // The class of the method-hooking library.
    static final String HOOK_LIBRARY = "hookLibrary";
    // The address of the results server that the event batches are posted to.
    static final String RESULTS_URL = "resultsUrl";

    private PropertiesReader() {
    }

    /** Whether device pairing is on; null when the properties don't say. */
    public static Boolean getDevicePairing(Properties properties) {
        // Three results: null when unset, true only for "true" in any case, and false for any
        // other text, such as "yes" or "1".
        String value = properties.getProperty(DEVICE_PAIRING);
        return value == null ? null : Boolean.valueOf(value);
    }

    public static boolean isDeveloperMode(Properties properties) {
        // parseBoolean of a missing key is false, so developer mode is off unless set to "true".
        return Boolean.parseBoolean(properties.getProperty(DEVELOPER_MODE));
    }

    /** The address of the dashboard's live link (a ws:// URL). */
    public static String getDashboardUrl(Properties properties) {
        // The default is used only when the key is absent; an empty value is returned as it is.
        return properties.getProperty(DASHBOARD_URL, ServerUrls.defaultUrl());
    }

    /** The address the pairing registration asks (an http:// URL); null when not set. */
    public static String getPairingUrl(Properties properties) {
        return properties.getProperty(PAIRING_URL);
    }

    /** The address of the metadata server (an http:// URL); null when not set. */
    public static String getMetadataUrl(Properties properties) {
        return properties.getProperty(METADATA_URL);
    }

    /** The class name of the method-hooking library; null when there is none. */
    public static String getHookLibrary(Properties properties) {
        // The only getter that accepts null properties, returning null for them.
        return properties == null ? null : properties.getProperty(HOOK_LIBRARY);
    }

    /** The address of the results server (an http:// URL); null when not set. */
    public static String getResultsUrl(Properties properties) {
        return properties.getProperty(RESULTS_URL);
    }
}
