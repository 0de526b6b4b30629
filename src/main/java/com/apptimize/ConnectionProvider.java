/*
 * Builds a WebSocketClient whose callbacks forward to one ConnectionListener, then starts
 * connecting.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Opens the WebSocket that the dashboard link talks over and hands its events to a listener.
 */
public class ConnectionProvider {

    /** Starts connecting to the address; the listener hears the outcome on the socket's own thread. */
    WebSocket open(URI uri, final ConnectionListener listener) {
        WebSocketClient client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen(this);
            }

            @Override
            public void onMessage(String message) {
                listener.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies only the bytes between the buffer's position and limit, which also moves
                // the position forward.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onBinaryMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so the listener can't tell which side closed.
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        };
        // connect starts the handshake on the client's own thread and returns at once, so the
        // socket is handed back before it is open.
        client.connect();
        return client;
    }
}
