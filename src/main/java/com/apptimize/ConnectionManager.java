/*
 * Sends each request as a POST with the given headers and a 15-second connect and read timeout,
 * reporting each stage to a ConnectionStateCallback. The callback stores the connection in a
 * shared reference only after a 2xx response body is read. The result wraps that reference, which
 * stays null on any other status or on an I/O error.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's HTTP transport: posts a request on an HttpURLConnection and follows the attempt with a
 * connection callback, which keeps the connection when the server answers with success.
 */
class ConnectionManager implements HttpRequestFactory {
    static final String TAG = ConnectionManager.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Shared by every request this manager sends.
     */
    private final ConnectionState connectionState = new ConnectionState();

    @Override
    public RequestResult sendRequest(URI uri, RequestPayload payload, List<Pair<String, String>> headers) {
        AtomicReference<HttpURLConnection> success = new AtomicReference<>();
        ConnectionCallback<String> callback = new ConnectionStateCallback(this, success, connectionState);
        callback.onStart();
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // Try-with-resources closes the output stream, which completes the body before the
                // response code is read.
                out.write(payload.body);
            }
            callback.onConnected(connection);
            // Integer division keeps only the status class: 204 / 100 is 2 and counts as success,
            // while 301 / 100 is 3 and only gets a warning.
            if (connection.getResponseCode() / 100 == 2) {
                try (InputStream in = connection.getInputStream()) {
                    callback.onResponse(new String(CodecUtils.readAll(in), StandardCharsets.UTF_8), connection);
                }
            } else {
                ApptimizeLog.warning(TAG, "the server answered " + connection.getResponseCode());
            }
        } catch (IOException e) {
            // I/O failures are logged, not thrown, so the caller always gets a RequestResult.
            ApptimizeLog.warning(TAG, "the server can't be reached: " + e);
        } finally {
            // onFinish runs after every attempt, whatever its outcome.
            callback.onFinish();
        }
        return new RequestResult(success.get());
    }
}
