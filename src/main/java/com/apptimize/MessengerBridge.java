package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge {

    abstract Messenger getMessenger();

    abstract void sendLong(String apiKey, long timestampMillis);

    abstract void send(Message message);

    abstract void sendWithFlag(Message message, boolean awaitResponse);

    abstract void logEvent(String identifier, String eventName, Object... args);

}
