package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's core: the start creates it once, and it creates the SDK's parts and sets them going.
 */
public class ApptimizeClient {
    static final String TAG = ApptimizeClient.class.getSimpleName();

    final Context context;
    final String appKey;
    final ApptimizeOptions options;
    final Properties properties;
    final ConfigHolder environment = new ConfigHolder();
    final ConfigCache configCache;
    final AtomicBoolean disabled = new AtomicBoolean(false);
    final Collection<PendingAction> pendingActions = new ConcurrentLinkedQueue<>();
    final boolean explicitEnableRequired;
    final SdkManager activityMonitor;
    final SdkManager backgroundHandler;
    final DefaultEntryList analytics = new DefaultEntryList(this);
    ActivityLifecycleTracker lifecycleTracker;
    ConnectivityMonitor connectivityMonitor;
    SettingsStore settingsStore;

    ApptimizeClient(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.options = options;
        this.properties = properties;
        this.explicitEnableRequired = options.isExplicitEnablingRequired();
        this.activityMonitor = environment.getEventTracker();
        this.backgroundHandler = environment.getEventTracker();
        DeviceIds.setDeviceId(AppEnvironment.fetchStoredValue(this.context, environment));
        activityMonitor.open(this.context);
        // The kill switch: what a previous run left and what this device is decides whether the SDK may run.
        configCache = new ConfigCache(this.context, environment, true, true);
        configCache.flushUploads(environment);
    }

    void start() {
        Log2.debugLocal(TAG, "first install " + AppEnvironment.isFirstInstallCheck(context, environment)
                + ", version changed " + AppEnvironment.isVersionChangedCheck(context, environment));
        BucketManager.init(context, RolloutStage.NONE, DeviceIds.getDeviceId(), options);
        activityMonitor.uploadQueue.serverUrl = PropertiesReader.getResultsUrl(properties);
        lifecycleTracker = new ActivityLifecycleTracker(new ActivityCallbackRegistry((Application) context), environment, configCache);
        lifecycleTracker.create(new AppLifecycleListener(this));
        AppEnvironment.postToMainThread(new LogTask(this));
        if (Config.enabled) {
            MethodTracer.getInstance(context);
        }
        // An app with more than one process keeps the bound state the same in each: the main process hosts the hub.
        Session bindings = environment.getBindings();
        if (AppEnvironment.isSeparateProcess(context)) {
            if (AppEnvironment.isMainProcess(context)) {
                bindings.host(context, environment.getEventTracker());
            }
            bindings.sink = new ServiceBridge(bindings, context, environment.getEventTracker(), Process.myPid(),
                    MessengerSyncChannel.getSharedMessenger());
            bindings.sink.flush();
        }
        connectivityMonitor = new ConnectivityMonitor(context, null, environment);
        settingsStore = new SettingsStore(environment, appKey);
    }

    /** Records an event of the app and forwards it to the other analytics libraries found in the app. */
    void track(String eventName, Map<String, Object> attributes) {
        activityMonitor.track(eventName, EventKind.PRIMARY, attributes, EntryStoreFlusher.BATCHED);
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            values.put(attribute.getKey(), String.valueOf(attribute.getValue()));
        }
        for (LogEntry entry : analytics) {
            if (entry.isAvailable()) {
                entry.trackEvent(eventName, values);
            }
        }
    }

    void requestUpdate(UpdateReason reason) {
        Log2.debugLocal(TAG, "update requested: " + reason);
    }

    void handleBackground() {
        Log2.debugLocal(TAG, "in background");
    }
}
