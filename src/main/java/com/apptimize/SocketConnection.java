/*
 * Drives a reconnecting websocket through CLOSED, PENDING, CONNECTING and OPEN under this object's
 * lock. connect moves CLOSED to PENDING and queues a PendingStateTask, and the open callback moves
 * the state to OPEN. A close or error moves it back to CLOSED and, while wanted, schedules a retry
 * on the daemon timer. Each attempt stores a new SocketCallbacks in current, and callbacks from
 * any other sender are dropped. Listener calls and socket calls happen outside the lock.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard link's socket: connects to the server while it is wanted, tries again a while after it
 * closes, hands the JSON messages it receives to its callbacks and sends JSON messages.
 */
class SocketConnection {
    static final String TAG = SocketConnection.class.getSimpleName();
    private static final long RETRY_DELAY = 5000L;

    private final String serverUrl;
    private final ConnectionProvider provider;
    private final ConnectionCallbacks callbacks;
    private final Timer timer = new Timer(TAG, true);

    SocketState state = SocketState.CLOSED;
    private WebSocket socket;
    /**
     * Whether the link should be up; retries and reset reconnect only while it is true.
     */
    private boolean wanted;
    // The retry that is scheduled, if any.
    RetryTimerTask pendingRetry;
    // The callbacks of the socket in use: a socket that was let go is not heard any more.
    private SocketCallbacks current;

    SocketConnection(String serverUrl, ConnectionProvider provider, ConnectionCallbacks callbacks, ConfigHolder context) {
        this.serverUrl = serverUrl;
        this.provider = provider;
        this.callbacks = callbacks;
    }

    synchronized void connect() {
        wanted = true;
        // Only from CLOSED: a call while pending, connecting or open just marks the link wanted.
        if (state == SocketState.CLOSED) {
            state = SocketState.PENDING;
            ExecutorHolder.executor.execute(new PendingStateTask(this));
        }
    }

    // Opens the socket; the caller holds the lock.
    void processPending() {
        try {
            state = SocketState.CONNECTING;
            current = new SocketCallbacks(this);
            socket = provider.open(new URI(serverUrl), current);
        } catch (URISyntaxException e) {
            ApptimizeLog.warning(TAG, "bad server address " + serverUrl, e);
            // Returning to CLOSED lets a later connect or retry start a new attempt.
            state = SocketState.CLOSED;
            scheduleReset();
        }
    }

    /** Stops the link: closes the socket and tries no more. */
    void disconnect() {
        WebSocket closing;
        synchronized (this) {
            wanted = false;
            if (pendingRetry != null) {
                pendingRetry.cancel();
                pendingRetry = null;
            }
            // Clearing current makes later callbacks of this socket stale, so its close event
            // neither schedules a retry nor notifies a second time.
            closing = socket;
            socket = null;
            current = null;
            if (state == SocketState.CLOSED) {
                // Already closed: no second onClosed is sent, so listeners hear of each close
                // once.
                return;
            }
            state = SocketState.CLOSED;
        }
        if (closing != null) {
            // Closing and notifying happen outside the lock, so the library and the listener never
            // run while this monitor is held.
            closing.close();
        }
        callbacks.onClosed();
    }

    /** Closes the socket; the link connects again after a while if it is still wanted. */
    void close() {
        WebSocket closing;
        synchronized (this) {
            closing = socket;
        }
        // The state is left to the close callback, which schedules any retry; with no socket yet,
        // nothing happens.
        if (closing != null) {
            closing.close();
        }
    }

    synchronized void reset() {
        if (wanted) {
            connect();
        }
    }

    void send(JSONObject message) {
        WebSocket open;
        synchronized (this) {
            // The socket is read under the lock but used outside it. A message sent while not open
            // is logged and dropped, not queued.
            open = state == SocketState.OPEN ? socket : null;
        }
        try {
            if (open != null) {
                open.send(message.toString());
                return;
            }
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile
        }
        ApptimizeLog.debug(TAG, "not connected, not sent: " + message);
    }

    synchronized boolean isOpen() {
        return state == SocketState.OPEN;
    }

    String getServerUrl() {
        return serverUrl;
    }

    synchronized void handleOpen(SocketCallbacks from, WebSocket opened) {
        // A socket let go while it connected (its close did nothing then) is closed now that it is open.
        if (from != current) {
            opened.close();
            return;
        }
        state = SocketState.OPEN;
        ApptimizeLog.debug(TAG, "connected to " + serverUrl);
    }

    void handleTextMessage(SocketCallbacks from, String message) {
        synchronized (this) {
            if (from != current) {
                return;
            }
        }
        try {
            // Parsed and handed to the callbacks outside the lock; a message that is not JSON is
            // logged and dropped.
            callbacks.onMessage(new JSONObject(message));
        } catch (JSONException e) {
            ApptimizeLog.warning(TAG, "not a JSON message: " + message, e);
        }
    }

    void handleBinaryMessage(SocketCallbacks from, byte[] data) {
        handleTextMessage(from, new String(data, StandardCharsets.UTF_8));
    }

    void handleClose(SocketCallbacks from, String reason) {
        ApptimizeLog.debug(TAG, "closed: " + reason);
        closed(from);
    }

    void handleError(Exception e) {
        ApptimizeLog.warning(TAG, "socket error", e);
    }

    void handleFailure(SocketCallbacks from) {
        closed(from);
    }

    private void closed(SocketCallbacks from) {
        synchronized (this) {
            // socket is null once disconnect or an earlier close has handled it, so an error
            // followed by a close notifies only once.
            if (socket == null || from != current) {
                return;
            }
            socket = null;
            state = SocketState.CLOSED;
            scheduleReset();
        }
        callbacks.onClosed();
    }

    private void scheduleReset() {
        // At most one retry waits at a time, and RETRY_DELAY makes it fire 5000 ms after the
        // close.
        if (wanted && pendingRetry == null) {
            pendingRetry = new RetryTimerTask(this);
            timer.schedule(pendingRetry, RETRY_DELAY);
        }
    }
}
