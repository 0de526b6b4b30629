/*
 * Static entry point that holds at most one ApptimizeClient. setup builds the client, checks its
 * kill-switch cache, and either publishes and starts it or shuts the SDK down. track forwards
 * events to the published client. disable turns the SDK off for the rest of the process and stops
 * the client's upload sink and link, while the listener setters write the client's static fields,
 * so they work before or after setup.
 */
package com.apptimize;

import android.content.Context;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The public entry point of the SDK that an app calls.
 */
public class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    public static boolean F;
    public static boolean branchFlag;
    public static boolean controlFlag;

    /**
     * The one client: setup writes it under the class lock and track reads it without the lock,
     * which is why the field is volatile.
     */
    static final ClientHolder clientHolder = new ClientHolder();
    /**
     * Once set, it is never cleared, so a disabled SDK stays off until the process ends.
     */
    private static boolean shutDown;

    public enum UnenrollmentReason {
        EXPERIMENT_STOPPED, EXPERIMENT_WINNER_SELECTED, VARIANT_CHANGED, OTHER
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** What the SDK's metadata is like now. */
    public enum MetadataState {
        AVAILABLE, UP_TO_DATE, REFRESHING
    }

    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<MetadataState> state);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    static final class ClientHolder {
        private volatile ApptimizeClient client;

        ApptimizeClient getClient() {
            return client;
        }
    }

    /**
     * Starts the SDK; an app calls it once. The properties say where the servers are and how
     * pairing and developer mode behave. Nothing starts on a device where the SDK may not run.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options,
                                          Properties properties) {
        // A second setup call, or a call after disable, returns at once and the first client
        // stays.
        if (shutDown || clientHolder.client != null) {
            return;
        }
        // Null options and properties become empty defaults, so the client never receives null for
        // either.
        ApptimizeClient client = new ApptimizeClient(context, appKey,
                options != null ? options : new ApptimizeOptions(),
                properties != null ? properties : new Properties());
        // The client is built before this check because its constructor builds the cache that says
        // whether the SDK may run. disable runs here before the client is published, so only the
        // flag and the log take effect.
        if (!client.configCache.isActive()) {
            disable("the kill switch is on for this device");
        }
        // disable has set the flag, so a client built on a blocked device is dropped without being
        // started.
        if (shutDown) {
            return;
        }
        // Published before start, so track calls that arrive while start runs already reach this
        // client.
        clientHolder.client = client;
        client.start();
    }

    /**
     * Tracks an event of the app with its attributes: it is recorded for the results server and
     * forwarded to another analytics library that the app holds.
     */
    public static void track(String eventName, Map<String, Object> attributes) {
        ApptimizeClient client = clientHolder.getClient();
        // Before setup, or after disable, tracked events are dropped; null attributes become an
        // empty map.
        if (client != null && !client.disabled.get()) {
            client.track(eventName, attributes != null ? attributes : new HashMap<String, Object>());
        }
    }

    static void disable() {
        disable("the kill switch turned on");
    }

    /** Shuts the SDK down on this device for this run. */
    static synchronized void disable(String reason) {
        shutDown = true;
        ApptimizeLog.errorForced(TAG, "SDK disabled: " + reason);
        ApptimizeClient client = clientHolder.client;
        if (client != null) {
            client.disabled.set(true);
            // The upload sink stops so nothing more goes to the results server; the link exists
            // only after start, hence the null check.
            client.environment.getEventTracker().sink.stop();
            if (client.syncController != null) {
                client.syncController.stop();
            }
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        // Stored in a static field of the client, so it applies whether set before or after setup;
        // a later call replaces it.
        ApptimizeClient.enrollmentListener = listener;
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeClient.experimentRunListener = listener;
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        ApptimizeClient.testRunListener = listener;
    }

    public static void setOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // Added, not replaced: each call registers another listener, and the same listener added
        // twice is called twice.
        ApptimizeClient.experimentsProcessedListeners.add(listener);
    }

    public static void setMetadataStateChangedListener(MetadataStateChangedListener listener) {
        ApptimizeClient.metadataListeners.add(listener);
    }
}
