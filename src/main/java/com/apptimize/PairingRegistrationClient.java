/*
 * Sends one blocking GET, with appVersion, appKey and deviceId as query parameters, to the
 * configured address. It tells the RegistrationResultHandler whether the status was 200. Any
 * IOException, from building the URL, connecting or reading the status, is logged and reported as
 * not registered, so the callback runs exactly once on every path.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the dashboard whether this device is paired for the app (the registration of ApptimizeManager).
 */
public class PairingRegistrationClient {
    private static final String TAG = PairingRegistrationClient.class.getSimpleName();

    private final String url;

    /** @param url the pairing registration address (PropertiesReader.getPairingUrl) */
    public PairingRegistrationClient(String url) {
        this.url = url;
    }

    /** Asks on the calling thread and hands the answer to the callback: paired when the server answers 200. */
    void checkRegistration(String appVersion, String appKey, String deviceId, RegistrationResultHandler callback) {
        // Starts false, so every failure path reports not registered.
        boolean registered = false;
        try {
            // The address is used as given with "?" appended, so it must carry no query of its
            // own. A null url becomes "null?...", which raises MalformedURLException, an
            // IOException, and is logged.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "?appVersion=" + encode(appVersion)
                    + "&appKey=" + encode(appKey) + "&deviceId=" + encode(deviceId)).openConnection();
            try {
                registered = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                // Runs even when getResponseCode throws, so the connection is always released.
                connection.disconnect();
            }
        } catch (IOException e) {
            ApptimizeLog.warning(TAG, "pairing registration failed: " + e, e);
        }
        callback.onResult(registered);
    }

    private static String encode(String value) throws IOException {
        // String.valueOf turns null into the text "null", so a missing device id is sent as
        // deviceId=null. Spaces become "+", for example "a b" becomes "a+b".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
