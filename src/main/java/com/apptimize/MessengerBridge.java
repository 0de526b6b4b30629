/*
 * Abstract messaging surface exposing a Messenger plus operations to send values, messages,
 * broadcasts and logged events; sendValue and logEvent take a state name.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge {

    abstract Messenger getMessenger();

    abstract void sendValue(String stateName, long value);

    abstract void send(Message message);

    abstract void broadcast(Message message, boolean includeSender);

    abstract void logEvent(String stateName, String eventName, Object... args);

}
