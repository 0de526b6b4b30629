/*
 * Owns the SDK's parts for one app process. The constructor sets up the event tracker, device id
 * and kill-switch cache, which setup checks before calling start. start then builds the lifecycle
 * tracking, stores, metadata runner, dashboard pairing and link, and visual-change tracking, and
 * queues the first metadata requests. Every metadata request goes through the EventQueueRunner,
 * and its results come back in onProcessed, which installs the new enrollment state in the shared
 * ConfigHolder and notifies the state, enrollment and app listeners.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's core: the start creates it once, and it creates the SDK's parts and sets them going.
 */
public class ApptimizeClient implements ProcessedListener, KeyProvider, StateStore {
    static final String TAG = ApptimizeClient.class.getSimpleName();
    static final String SDK_VERSION = "1.0";

    // The app's listeners; an app may set them before the start.
    static volatile Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    static volatile Apptimize.OnExperimentRunListener experimentRunListener;
    static volatile Apptimize.OnTestRunListener testRunListener;
    /**
     * Listeners can be added while notifiers iterate these lists on the main thread, without
     * copying or locking.
     */
    static final Collection<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    static final Collection<Apptimize.MetadataStateChangedListener> metadataListeners = new CopyOnWriteArrayList<>();

    final Context context;
    final String appKey;
    final ApptimizeOptions options;
    final Properties properties;
    final ConfigHolder environment = new ConfigHolder();
    final ConfigCache configCache;
    final AtomicBoolean disabled = new AtomicBoolean(false);
    final Collection<PendingAction> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * Read once from the options and passed to the visual-change tracker in start.
     */
    final boolean explicitEnableRequired;
    final SdkManager activityMonitor;
    final SdkManager backgroundHandler;
    /**
     * Incremented once for each state that onProcessed installs.
     */
    final AtomicInteger processedCounter = new AtomicInteger();
    final AtomicInteger lastNotifiedCounter = new AtomicInteger();
    /**
     * Variant ids that have run in this process, guarded by their own lock in onVariantRun.
     */
    private final Set<Long> variantsRun = new HashSet<>();
    /**
     * Source of request ids: the first request gets 1, and each later one gets the next integer.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    // The events of the latest processed state, which the next request builds on.
    private volatile ProcessedResults results = new ProcessedResults(new HashMap<Long, Event>(), new ArrayList<Event>(), -1L);
    /**
     * These parts are built in start, so they are null between construction and start; a client
     * that setup drops never gets them.
     */
    StringSetDownloader downloader;
    Store localStore;
    Store remoteStore;
    EventQueueRunner runner;
    final AnalyticsTargetList analytics = new AnalyticsTargetList(this);
    ActivityLifecycleTracker lifecycleTracker;
    ConnectivityMonitor connectivityMonitor;
    SettingsStore settingsStore;
    ImageLoader images;
    ApptimizeManager pairing;
    SyncController syncController;
    ActivityDispatcher dispatcher;
    VisualChangeTracker viewTracker;
    private final Collection<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    ApptimizeClient(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // Kept as the application context so the client holds no Activity; start later casts it to
        // Application.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.options = options;
        this.properties = properties;
        this.explicitEnableRequired = options.isExplicitEnablingRequired();
        this.activityMonitor = environment.getEventTracker();
        this.backgroundHandler = environment.getEventTracker();
        environment.appKey = appKey;
        // The results URL is set before the tracker is opened below.
        activityMonitor.uploadQueue.serverUrl = PropertiesReader.getResultsUrl(properties);
        // The device id is stored before the cache below is built and before start uses it for
        // bucketing and pairing.
        DeviceIds.setDeviceId(AppEnvironment.fetchStoredValue(this.context, environment));
        activityMonitor.open(this.context);
        // The kill switch: what a previous run left and what this device is decides whether the SDK may run.
        configCache = new ConfigCache(this.context, environment, true, true);
        configCache.flushUploads(environment);
    }

    void start() {
        ApptimizeLog.debugLocal(TAG, "first install " + AppEnvironment.isFirstInstallCheck(context, environment)
                + ", version changed " + AppEnvironment.isVersionChangedCheck(context, environment));
        // Bucketing is set up from the device id stored in the constructor and from the app's
        // options, at rollout stage NONE.
        BucketManager.init(context, RolloutStage.NONE, DeviceIds.getDeviceId(), options);
        // The cast requires the stored application context to be an Application, since both the
        // lifecycle tracker and the visual tracker register on it.
        lifecycleTracker = new ActivityLifecycleTracker(new ActivityCallbackRegistry((Application) context), environment, configCache);
        lifecycleTracker.create(new AppLifecycleListener(this));
        // Pending actions are started on the main thread, not on the caller's thread.
        AppEnvironment.postToMainThread(new PendingActionsStarter(this));
        if (Config.enabled) {
            MethodTracer.getInstance(context);
        }
        // An app with more than one process keeps the bound state the same in each: the main process hosts the hub.
        Session bindings = environment.getBindings();
        // In a single-process app none of this runs. In a multi-process app only the main process
        // hosts, but every process gets a ServiceBridge sink tagged with its pid and flushes it at
        // once.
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
        downloader = new StringSetDownloader();
        localStore = new Store(context, environment, TAG + ".local", null, null);
        remoteStore = new Store(context, environment, TAG + ".remote", PropertiesReader.getMetadataUrl(properties),
                new RefreshTask(this));
        images = new ImageLoader(context, ExecutorHolder.threadPool, connectivityMonitor, environment);
        // The downloader's validator and the image loader are the validators handed to the runner;
        // the session id is a new random UUID on every start.
        runner = new EventQueueRunner(environment, localStore, remoteStore, Arrays.<Validator>asList(downloader.validator, images),
                settingsStore, this, getKey(), UUID.randomUUID().toString(), new StringSetsProvider(downloader));
        runner.addListener(this);
        // INITIALIZE and then FETCH are queued in this order, with request ids 1 and 2.
        request(MetadataRequestType.INITIALIZE);
        request(MetadataRequestType.FETCH);
        // Pairing with the dashboard, and the live link to it.
        pairing = new ApptimizeManager(context, environment, AppEnvironment.getAppVersionName(context), DeviceIds.getDeviceId(),
                appKey, new PairingRegistrationClient(PropertiesReader.getPairingUrl(properties)), options, properties);
        pairing.register(lifecycleTracker);
        syncController = new SyncController(appKey, null, SDK_VERSION, PropertiesReader.getDashboardUrl(properties),
                new ConnectionProvider(), this, environment, true, true, false);
        pairing.setListener(syncController);
        environment.getEventTracker().eventCallback = syncController;
        // The link stays closed until the pairing outcome (a stored code may have started a registration) opens it.
        ExecutorHolder.threadPool.submit(() -> {
            pairing.awaitInit();
            pairing.notifyListener();
        });
        syncController.setPaused(false);
        // Visual changes: the hook library, the UI-task dispatcher and the view tracking.
        new NativeHookLoader(context, PropertiesReader.getHookLibrary(properties));
        dispatcher = new ActivityDispatcher();
        viewTracker = new VisualChangeTracker(context.getClassLoader(), new LifecycleRegistry((Application) context),
                syncController, environment, this, dispatcher, images, explicitEnableRequired);
        environment.screenCapture = viewTracker.screenshotter;
        if (SdkFlags.isInitialized()) {
            new ViewEventTracker(viewTracker.nodeFactory);
            new ViewHierarchyHook(viewTracker.nodeFactory);
        }
        SessionLogger.start(environment, context, this, viewTracker);
    }

    /** Records an event of the app and forwards it to the other analytics libraries found in the app. */
    void track(String eventName, Map<String, Object> attributes) {
        // The event is recorded first, with the original attribute objects, batched for upload;
        // the forwarding below uses string copies.
        activityMonitor.track(eventName, EventKind.PRIMARY, attributes, UploadTiming.BATCHED);
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            // Each value becomes its String.valueOf form, so 3 becomes "3" and a null value
            // becomes "null".
            values.put(attribute.getKey(), String.valueOf(attribute.getValue()));
        }
        for (AnalyticsTarget entry : analytics) {
            // Unavailable targets are skipped; each available one gets the same string map.
            if (entry.isAvailable()) {
                entry.trackEvent(eventName, values);
            }
        }
    }

    private void request(MetadataRequestType type) {
        request(type, null);
    }

    private void request(MetadataRequestType type, MetadataModel metadata) {
        // Each request carries the last processed results, fresh empty id sets, a new targeting
        // scope and the next request id; only the type and metadata vary between callers.
        runner.enqueue(type, requestIds.incrementAndGet(), metadata, false, null, null, false, results,
                new HashSet<Long>(), new HashSet<Long>(), false, scope(), null, new HashMap<Integer, Integer>());
    }

    /** What targeting conditions are evaluated against. */
    private EvaluationScope scope() {
        // A new scope for each request, taking the downloader's string sets as they are now; the
        // other maps start empty.
        return new EvaluationScope(new PrefixedPropertyMap(), new HashMap<String, Object>(),
                downloader.getStringSets(), new HashMap<String, Object>(), new HashMap<String, Object>(), 0);
    }

    void requestUpdate(UpdateReason reason) {
        ApptimizeLog.debugLocal(TAG, "update requested: " + reason);
        // The link is unpaused, then the foreground notice is posted to the main thread with a
        // refresh promised, then the fetch is queued.
        syncController.setPaused(false);
        AppEnvironment.postToMainThread(new ForegroundNotifier(this, true));
        request(MetadataRequestType.FETCH);
    }

    void handleBackground() {
        // The link is paused before the stores persist; both persist runnables run directly on
        // this thread, remote store first.
        syncController.setPaused(true);
        new PersistIfEnabledRunnable(environment, remoteStore).run();
        new PersistIfEnabledRunnable(environment, localStore).run();
    }

    /** Processes the stored metadata again, as when the server sent new metadata. */
    void refreshState() {
        // The request carries the stored model: merged with the fetch that stored it, it is processed all the same.
        request(MetadataRequestType.ENROLL, (MetadataModel) remoteStore.getLatest().getModel());
    }

    /** The state that the latest processed metadata gave, or null before the first. */
    EnrollmentState getConfig() {
        return environment.getConfig();
    }

    /** The metadata response that the current state was built from. */
    StoredResponse getStoredResponse() {
        EnrollmentState state = getConfig();
        // Null while no state is installed.
        return state != null ? state.getParticipant() : null;
    }

    void addListener(ProcessedListener listener) {
        runner.addListener(listener);
    }

    /** The visual changes of the current state. */
    List<Event> getActiveExperiments() {
        EnrollmentState state = getConfig();
        // An empty list, not null, before the first state.
        return state != null ? state.getActions() : Collections.<Event>emptyList();
    }

    /** What came on screen: a change item in effect names the variant it came from, which has run. */
    void notifyShown(List<?> items) {
        for (Object item : items) {
            // Items other than Long are ignored; each Long counts as a variant run.
            if (item instanceof Long) {
                onVariantRun((Long) item);
            }
        }
    }

    void notifyHidden(List<?> items) {
        ApptimizeLog.debugLocal(TAG, "off screen: " + items);
    }

    void submit(DebugFlags task) {
        // Runs on the shared executor of ExecutorHolder, not on the caller's thread.
        ExecutorHolder.executor.submit(task);
    }

    void withState(DoubleValueCallback callback) {
        // The callback gets the current state, which is null before the first metadata has been
        // processed.
        callback.onState(environment.getConfig());
    }

    @Override
    public void store(List<Rule> rules, EvaluationScope scope) {
    }

    /** The key that the targeting scope carries: this device's id. */
    @Override
    public String getKey() {
        return DeviceIds.getDeviceId();
    }

    @Override
    public void addListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void reload() {
        request(MetadataRequestType.FETCH);
    }

    /** The dashboard's metadata overrides the server's, here. */
    @Override
    public void setMetadata(MetadataModel metadata) {
        request(MetadataRequestType.OVERRIDE, metadata);
    }

    @Override
    public String getUserId() {
        // No user id is kept; the anonymous id, the device id, stands for the user.
        return null;
    }

    @Override
    public String getAnonymousUserId() {
        return DeviceIds.getDeviceId();
    }

    @Override
    public Map<String, Object> getUserAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public Set<String> getPilotGroups() {
        return Collections.emptySet();
    }

    @Override
    public String getAppVersion() {
        return AppEnvironment.getAppVersionName(context);
    }

    /** The named records of the current state that the filter takes. */
    @Override
    public Map<String, ?> getResults(ResultFilter filter) {
        // Only the keys the filter accepts are copied, each mapped to its record's value; with no
        // state, the map is empty, never null.
        Map<String, Object> results = new HashMap<>();
        EnrollmentState state = getConfig();
        if (state != null) {
            for (Map.Entry<String, NamedValueRecord> entry : state.getExperiments().entrySet()) {
                if (filter.accept(entry.getKey())) {
                    results.put(entry.getKey(), entry.getValue().getValue());
                }
            }
        }
        return results;
    }

    @Override
    public void onProcessed(int requestId, ProcessedResults results, EnrollmentState newMetadata,
                            Map<Integer, Integer> clientRequestIds) {
        // A run that produced no new state changes nothing, not even the stored results.
        if (newMetadata == null) {
            return;
        }
        // Results are kept only when given, so the next request still builds on the last ones.
        if (results != null) {
            this.results = results;
        }
        // The previous state is read before it is replaced, so reconcileEnrollments can compare
        // the two and report enrollment changes through the forwarder.
        EnrollmentState previous = environment.getConfig();
        environment.config = newMetadata;
        EnrollmentState.reconcileEnrollments(previous, newMetadata, new EnrollmentForwarder(this));
        processedCounter.incrementAndGet();
        // State listeners are called synchronously on this thread; the app's listeners are posted
        // to the main thread after them.
        for (StateListener listener : stateListeners) {
            listener.onStateChanged();
        }
        AppEnvironment.postToMainThread(new ExperimentsProcessedNotifier(this));
        AppEnvironment.postToMainThread(new MetadataStateNotifier(this,
                EnumSet.of(Apptimize.MetadataState.AVAILABLE, Apptimize.MetadataState.UP_TO_DATE)));
    }

    static void notifyEnrolled(ApptimizeClient client, VariantRecord variant) {
        // The volatile field is read once into a local, so a concurrent setter cannot swap it
        // between the check and the post; with no listener, nothing is posted.
        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener;
        if (listener != null) {
            AppEnvironment.postToMainThread(new EnrollmentNotifier(client, listener, variant));
        }
    }

    static void notifyUnenrolled(ApptimizeClient client, VariantRecord variant, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener = enrollmentListener;
        if (listener != null) {
            AppEnvironment.postToMainThread(new EnrollmentChangeNotifier(client, listener, variant, reason));
        }
    }

    void notifyEnrollment(Apptimize.OnTestEnrollmentChangedListener listener, VariantRecord variant) {
        ThreadHelper.runOn(TAG, new EnrolledNotifier(this, listener, variant));
    }

    static void notifyEnrollmentChanged(ApptimizeClient client, Apptimize.OnTestEnrollmentChangedListener listener,
                                        VariantRecord variant, Apptimize.UnenrollmentReason reason) {
        ThreadHelper.runOn(TAG, new UnenrolledNotifier(client, listener, variant, reason));
    }

    /** A variant ran: the app's run listeners hear of it, and whether it is the first run. */
    void onVariantRun(Long variantId) {
        boolean firstRun;
        // HashSet.add returns true only the first time an id is added, which gives firstRun; the
        // lock keeps two concurrent runs from both seeing a first run.
        synchronized (variantsRun) {
            firstRun = variantsRun.add(variantId);
        }
        // The listeners are read when the variant runs, not when the notice is delivered on the
        // main thread.
        AppEnvironment.postToMainThread(new VariantRunNotifier(this, experimentRunListener, testRunListener,
                variantId, firstRun));
    }

    void notifyExperimentRun(Apptimize.OnExperimentRunListener runListener, Apptimize.OnTestRunListener testListener,
                             Long variantId, boolean firstRun) {
        EnrollmentState state = environment.getConfig();
        MetadataModel metadata = state != null ? state.getEnrollmentData() : null;
        // A variant missing from the current metadata, or no metadata yet, means neither listener
        // is called.
        VariantRecord variant = metadata != null ? metadata.getEntry(variantId) : null;
        if (variant == null) {
            return;
        }
        if (runListener != null) {
            // Each listener that is set gets its own notifier run through ThreadHelper.
            ThreadHelper.runOn(TAG, new ExperimentRunNotifier(this, runListener, variant, firstRun));
        }
        if (testListener != null) {
            ThreadHelper.runOn(TAG, new TestRunCallback(this, testListener, variant, firstRun));
        }
    }
}
