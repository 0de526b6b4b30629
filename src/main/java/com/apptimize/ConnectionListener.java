/*
 * The callbacks a socket connection feeds: open, text and binary messages, close with a code and
 * reason, and errors.
 */
package com.apptimize;

import org.java_websocket.WebSocket;

/** What a WebSocket reports (ConnectionProvider hands its events to one). */
interface ConnectionListener {
    void onOpen(WebSocket socket);

    void onTextMessage(String message);

    void onBinaryMessage(byte[] data);

    void onClose(int code, String reason);

    void onError(Exception e);
}
