/*
 * A null connection is the failure case, so readers check it before touching the response.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * The outcome of an HTTP request: the connection that the server answered on with success, or
 * null.
 */
class RequestResult {
    final HttpURLConnection connection;

    RequestResult(HttpURLConnection connection) {
        this.connection = connection;
    }
}
