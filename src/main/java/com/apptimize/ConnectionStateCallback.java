/*
 * Follows one request through onStart, onConnected, onResponse and onFinish. It keeps
 * ConnectionState's flag current and records the connection in the caller's reference only when a
 * response arrives.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionStateCallback implements ConnectionCallback<String> {

    final ConnectionManager owner;
    /**
     * A raw AtomicReference shared with ConnectionManager; its content becomes the RequestResult.
     */
    final AtomicReference success;
    final ConnectionState connectionState;

    /**
     * Computed once when the class loads, and logged at info level after every attempt.
     */
    private static final String MESSAGE = decode("");

    ConnectionStateCallback(ConnectionManager owner, AtomicReference success,
                            ConnectionState connectionState) {
        this.owner = owner;
        this.success = success;
        this.connectionState = connectionState;
    }

    // Unmasks a string stored XOR-ed with a repeating five-value key
    private static String decode(String masked) {
        int[] key = {75, 9, 98, 126, 15};
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    @Override
    public void onConnected(HttpURLConnection connection) {
        connectionState.markConnected();
    }

    @Override
    public void onResponse(String response, HttpURLConnection connection) {
        // Only a read response sets this, so the reference stays null when no response was read.
        success.set(connection);
        connectionState.markFinished();
    }

    @Override
    public void onStart() {
        connectionState.markFinished();
    }

    @Override
    public void onFinish() {
        connectionState.markFinished();
        ApptimizeLog.infoForced(ConnectionManager.TAG, MESSAGE);
    }
}
