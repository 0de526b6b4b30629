package com.apptimize;

/** Describes, for the example's output, what the SDK's start did. */
public final class ExampleReport {
    private ExampleReport() {
    }

    public static String describe() {
        ApptimizeClient client = Apptimize.clientHolder.getClient();
        if (client == null) {
            return "no client: the SDK is off on this device";
        }
        return "client started for app key " + client.appKey
                + "; device id " + DeviceIds.getDeviceId()
                + "; kill switch " + (client.configCache.isActive() ? "off" : "on")
                + "; rollout stage value " + BucketManager.getStateValue()
                + "; events tracked " + client.environment.getEventTracker().tracked;
    }
}
