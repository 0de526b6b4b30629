/*
 * Holds the request body as the array passed in.
 */
package com.apptimize;

/**
 * The body of an HTTP request.
 */
class RequestPayload {
    final byte[] body;

    RequestPayload(byte[] body) {
        this.body = body;
    }
}
