/*
 * Keeps a synchronized map of bound methods by name, plus a trace sink and a messenger bridge that
 * start as no-op objects. isEnabled and isLocal report false until another part swaps in a real
 * sink or calls host. host installs a MessengerSyncChannel for this process id, and from then on
 * handleEvent broadcasts through that channel.
 */
package com.apptimize;

import android.content.Context;
import android.os.Message;
import android.os.Process;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of this process's bound methods ({@link MethodBinding}). Calls made on them go out through
 * the trace sink; the process that hosts the hub hands calls on to the other processes.
 */
class Session {
    private static final String TAG = Session.class.getSimpleName();

    private final Map<String, MethodBinding> tests = Collections.synchronizedMap(new HashMap<String, MethodBinding>());
    TraceSink sink = new NoOpTraceSink(this);
    MessengerBridge bridge = new NoOpMessengerBridge();

    void register(String name, MethodBinding state) {
        // A second binding under the same name replaces the first.
        tests.put(name, state);
        // calls that arrived before the state was known run now
        sink.stop();
    }

    MethodBinding getTest(String name) {
        // Returns null for a name never registered.
        return tests.get(name);
    }

    /** Whether the state is kept in step with other processes. */
    boolean isEnabled() {
        return !(sink instanceof NoOpTraceSink);
    }

    /** Whether this process hosts the hub. */
    boolean isLocal() {
        return bridge instanceof MessengerSyncChannel;
    }

    MessengerSyncChannel host(Context context, EventDispatcher dispatcher) {
        MessengerSyncChannel channel = new MessengerSyncChannel(this, context, dispatcher, Process.myPid(), true);
        bridge = channel;
        return channel;
    }

    /** A call made in the hosting process: the other processes run it too. */
    void handleEvent(Message message) {
        bridge.broadcast(message, false);
    }

    /** Starts the sink's exchange with the other processes over. */
    void reset() {
        sink.reset();
    }

    void handleError(Message message) {
        ApptimizeLog.warning(TAG, "a bound call failed: " + message.getData());
    }
}
