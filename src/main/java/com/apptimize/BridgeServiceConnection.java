/*
 * Turns bind and unbind callbacks for ApptimizeService into updates on the ServiceBridge.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bridge's connection to {@link ApptimizeService}: once bound, the bridge says hello.
 */
class BridgeServiceConnection implements ServiceConnection {
    private final ServiceBridge bridge;

    BridgeServiceConnection(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The Messenger is stored in the bridge before sendHello runs, so the hello can go out
        // through it.
        bridge.service = new Messenger(binder);
        bridge.sendHello();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // When the service process is lost, the bridge resets its connection state.
        bridge.resetConnection();
    }
}
