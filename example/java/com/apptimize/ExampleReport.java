/*
 * Builds a one-line report of the running SDK for the example's output. It reads the client from
 * the holder and waits for the client's threading executor to run a queued task, so that work
 * submitted earlier has had its turn. It then reads the app key, device id, kill-switch state,
 * rollout stage value and the upload queue's size and server.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Describes, for the example's output, what the SDK's start did. */
public final class ExampleReport {
    private ExampleReport() {
    }

    public static String describe() throws InterruptedException {
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        // Before setup, or when setup dropped the client on a blocked device, the holder is empty
        // and only this message is returned.
        if (client == null) {
            return "no client: the SDK is off on this device";
        }
        // The latch opens when the submitted task runs; await gives up after ten seconds, and the
        // report is built whether or not the task ran in time.
        CountDownLatch recorded = new CountDownLatch(1);
        client.environment.threading().submit(new DebugFlags() {
            @Override
            public void run() {
                recorded.countDown();
            }
        });
        recorded.await(10, TimeUnit.SECONDS);
        // isActive being true means the SDK may run, so the report shows the kill switch as off in
        // that case.
        return "client started for app key " + client.appKey
                + "; device id " + DeviceIds.getDeviceId()
                + "; kill switch " + (client.configCache.isActive() ? "off" : "on")
                + "; rollout stage value " + BucketManager.getStateValue()
                + "; records waiting for upload " + client.activityMonitor.uploadQueue.size()
                + "; results server " + client.activityMonitor.uploadQueue.serverUrl;
    }
}
