/*
 * Holds the latest StoredResponse in an AtomicReference, seeded by the constructor from the
 * preferences entry under the store's name. For a store with a URL, refresh downloads and parses
 * metadata with a blocking HTTP call, puts a new response and then runs the listener. put replaces
 * the response in memory only, and flush writes it back to the preferences. ready turns true after
 * the first successful refresh, or at once for a store with no URL.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the latest metadata response, in memory and in the SDK's preferences. A remote store also
 * fetches metadata from its server and tells its listener when a new response is in.
 */
class Store {
    private static final String TAG = Store.class.getSimpleName();

    private final Context context;
    private final ConfigHolder environment;
    private final String name;
    private final String url;
    private final Runnable listener;
    private final AtomicReference<StoredResponse> latest = new AtomicReference<>();
    private volatile boolean ready;

    Store(Context context, ConfigHolder environment, String name, String url, Runnable listener) {
        this.context = context;
        this.environment = environment;
        this.name = name;
        this.url = url;
        this.listener = listener;
        String stored = PreferenceStore.getInstance().getString(context, name, null);
        try {
            latest.set(stored != null ? StoredResponse.fromJson(new JSONObject(stored), environment) : null);
        } catch (JSONException | ParseException e) {
            // Unreadable stored JSON is logged and the store starts with no response.
            ApptimizeLog.warning(TAG, "stored metadata unreadable: " + e);
        }
    }

    /** Fetches the metadata from the server; a local store has nothing to fetch. */
    void refresh() {
        if (url == null) {
            ready = true;
            return;
        }
        try {
            // The call blocks the calling thread, so it must run off Android's main thread, where
            // network access throws.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String body;
            try {
                body = new String(CodecUtils.readAll(connection.getInputStream()), "UTF-8");
            } finally {
                // Disconnecting in finally frees the connection even when reading fails.
                connection.disconnect();
            }
            MetadataModel model = MetadataModel.fromJson(new JSONObject(body), environment);
            put(new StoredResponse(null, null, null, environment.getIdentity().getAppKey(),
                    environment.getIdentity().getDeviceKey(), model, null, null, DeviceIds.now(), true));
            ready = true;
            if (listener != null) {
                listener.run();
            }
        } catch (IOException | JSONException | ParseException e) {
            // A failed fetch leaves ready and the previous response as they were.
            ApptimizeLog.warning(TAG, "metadata fetch failed: " + e);
        }
    }

    /** Keeps the latest response in the preferences. */
    void flush() {
        StoredResponse response = latest.get();
        if (response != null) {
            // Nothing is written while no response exists, so an older stored entry stays.
            PreferenceStore.getInstance().putString(context, name, response.toJson().toString());
        }
    }

    void put(StoredResponse response) {
        latest.set(response);
    }

    StoredResponse getLatest() {
        return latest.get();
    }

    boolean isReady() {
        return ready;
    }
}
