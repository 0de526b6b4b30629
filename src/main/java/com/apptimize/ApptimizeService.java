/*
 * Answers binds with the process's shared hub messenger. If no hub exists yet, it first creates
 * one.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bound service that hosts the hub ({@link MessengerSyncChannel}) which keeps the SDK state the same in
 * every process of the app.
 */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Messenger hub = MessengerSyncChannel.getSharedMessenger();
        // With no hub yet, one is hosted from the running client's ConfigHolder. If there is no
        // client, a new ConfigHolder is used instead.
        if (hub == null) {
            ApptimizeClient client = Apptimize.clientHolder.getClient();
            ConfigHolder environment = client != null ? client.environment : new ConfigHolder();
            hub = environment.getBindings().host(getApplicationContext(), environment.getEventTracker()).getMessenger();
        }
        return hub.getBinder();
    }
}
