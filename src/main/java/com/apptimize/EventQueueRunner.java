/*
 * Runs metadata requests one after another on a background drain. enqueue adds a PendingRequest
 * and starts a DrainTask only when no drain is running. drainQueue folds requests that arrive
 * within about 100 microseconds of each other into one merged request through mergeEvents, and
 * processEvent then dispatches it. RESOLVED requests go to handleFetch, which stores the incoming
 * config unless an equal or newer one is already held, and ENROLL requests go to handleCached,
 * which reuses the latest stored response. Both validate and then call buildResult, which walks
 * the model with visitor chains to build an EnrollmentState that wireResult posts through
 * ThreadHelper; activeStore and currentState are shared by every stage.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class EventQueueRunner {
    /**
     * Log tag for every log call in this class, also passed to ThreadHelper.runOn in wireResult.
     */
    static final String tag = EventQueueRunner.class.getSimpleName();

    // Encoded strings
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode("")
    };

    private final StringSetsProvider delegate;
    private final ConfigHolder context;
    private final Store localStore, remoteStore;
    private final List<Validator> validators;
    /**
     * Holds the last EnrollmentState produced; processEvent swaps it with getAndSet so it can tell
     * whether a new result is a different object from the previous one.
     */
    private final AtomicReference<EnrollmentState> currentState = new AtomicReference<>();
    private final SettingsStore reporter;
    /**
     * Copy-on-write, so addListener may run at the same time as another thread iterating the list,
     * without locking.
     */
    final List<ProcessedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as localStore (set in the constructor); mergeEvents compares it to localStore by
     * identity to decide whether an override applies.
     */
    private final AtomicReference<Store> activeStore = new AtomicReference<>();

    private final String clientId, sessionId;
    private final KeyProvider keyProvider;

    /**
     * Filled by enqueue and emptied only by drainQueue running on the thread pool.
     */
    private final ConcurrentLinkedQueue<PendingRequest> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * True while a DrainTask owns the queue; enqueue sets it and drainQueue clears it, both while
     * holding this object's monitor.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * XORs each character with one of five fixed masks chosen by its position modulo 5, so
     * positions 0, 5, 10 and so on share the first mask, then interns the result.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 116;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Construct a new EventQueueRunner
     * @param context               The context
     * @param localStore            The local store
     * @param remoteStore           The remote store
     * @param validators            The list of validators
     * @param reporter              The reporter
     * @param keyProvider           KeyProvider implementation
     * @param clientId              Client ID
     * @param sessionId             SESSION ID
     * @param delegate              StringSetsProvider implementation
     */
    public EventQueueRunner(final ConfigHolder context,
                            final Store localStore, final Store remoteStore,
                            final List<Validator> validators,
                            final SettingsStore reporter,
                            final KeyProvider keyProvider,
                            final String clientId,
                            final String sessionId,
                            final StringSetsProvider delegate) {
        this.localStore = localStore;
        this.remoteStore = remoteStore;
        // Later code reads activeStore rather than the two store fields, so the local store is the
        // default for every stage.
        this.activeStore.set(this.localStore);
        this.validators = validators;
        this.reporter = reporter;
        this.keyProvider = keyProvider;
        this.clientId = clientId;
        this.sessionId = sessionId;

        this.context = context;
        this.delegate = delegate;

        // Refreshes the store that DeviceIds.pickStore returns for activeStore and the remote
        // store, but only when the remote store already holds a response.
        if (remoteStore.getLatest() != null) {
            DeviceIds.pickStore(activeStore, remoteStore).refresh();
        }

    }

    public void addListener(ProcessedListener listener) {
        listeners.add(listener);
    }

    /**
     * Synchronized on the same monitor as the poll-and-clear block in drainQueue, so a request
     * can't be added between an empty poll and draining being reset; compareAndSet lets at most
     * one DrainTask be started per idle period.
     */
    public synchronized void enqueue(final MetadataRequestType type,
                                     final Integer requestId,
                                     final MetadataModel config,
                                     final boolean persisted,
                                     final String name,
                                     final String key,
                                     final boolean forced,
                                     final ProcessedResults results,
                                     final Set<Long> excludedIds,
                                     final Set<Long> includedIds,
                                     final boolean sampled,
                                     final EvaluationScope scope,
                                     final String label,
                                     final Map<Integer, Integer> events) {
        pendingEvents.add(new PendingRequest(this, type, requestId, config, persisted, name, key, forced, results, excludedIds, includedIds, sampled, scope, label, events));

        if (draining.compareAndSet(false, true)) {
            ExecutorHolder.threadPool.execute(new DrainTask(this));
        }
    }

    public void refresh() {
        remoteStore.refresh();
    }

    /**
     * Called from DrainTask on the thread pool; loops until the queue is empty, handling one
     * merged burst per pass.
     */
    final void drainQueue() {
        while (true) {
            PendingRequest event;
            // Polling and clearing the flag together under the lock means that once the flag reads
            // false, any later enqueue sees it and starts a new task.
            synchronized (this) {
                event = pendingEvents.poll();
                if (event == null) {
                    draining.set(false);
                    return;
                }
            }

            // Merging the first event into a blank request sends even a single event through the
            // same mergeEvents rules.
            PendingRequest mergedEvents = mergeEvents(new PendingRequest(this), event);
            while (true) {
                //Wait for 100 microseconds for incoming events
                if (pendingEvents.peek() == null && DeviceIds.elapsedSince(event.timestamp, System.nanoTime()) >= 1000L * 100) {
                    break;
                }
                // event always ends as the last request polled, so the wait window restarts from
                // the newest arrival.
                while (pendingEvents.peek() != null) {
                    event = pendingEvents.poll();
                    mergedEvents = mergeEvents(mergedEvents, event);
                }
                // Remaining wait in nanoseconds; for example, 40,000 ns elapsed gives a delay of
                // 60,000, so millis is 0 and nanos is 60,000 for Thread.sleep. An interrupt is
                // ignored and the loop checks again.
                final long delay = 1000L * 100 - DeviceIds.elapsedSince(event.timestamp, System.nanoTime());
                if (delay > 0) {
                    final long millis = delay / 1000000L;
                    final long nanos = delay - millis * 1000000L;
                    try {
                        Thread.sleep(millis, (int) nanos);
                    } catch (InterruptedException ignore) {}
                }
            }

            // One processEvent call per burst, whatever its number of absorbed requests.
            processEvent(mergedEvents);
        }
    }

    /**
     * Folds current into the accumulated previous request. Most fields come from current. The name
     * falls back to previous when current's is null or empty, and results falls back when null.
     * forced is ORed across the burst, and counts are taken from current only.
     */
    private PendingRequest mergeEvents(PendingRequest previous, PendingRequest current) {
        ApptimizeLog.debugLocal(tag, strings[1] + current.requestId);

        MetadataRequestType type = current.type;
        MetadataModel config = null;
        boolean persisted = current.persisted;
        Set<Long> excludedIds = current.excludedIds;
        Set<Long> includedIds = current.includedIds;

        switch (type) {
            // An override is always written to the local store; when the active store is not the
            // local one, previous is returned unchanged, so the override leaves the merged request
            // alone.
            case OVERRIDE:
                //Save config locally
                StoredResponse response = new StoredResponse(sessionId, current.name, current.key,
                            context.getIdentity().getAppKey(),
                            context.getIdentity().getDeviceKey(),
                            current.config, current.excludedIds, current.includedIds, DeviceIds.now(), current.persisted);
                localStore.put(response);

                if (activeStore.get() != localStore) {
                    ApptimizeLog.debugLocal(tag, strings[3]);
                    return previous;
                } else {
                    type = MetadataRequestType.RESOLVED;
                    config = current.config;
                }
                break;

            // Refreshes and flushes the store pickStore chooses, then carries on as RESOLVED with
            // the fetch's own config.
            case FETCH:
                final Store store = DeviceIds.pickStore(activeStore, remoteStore);
                ApptimizeLog.info(tag, strings[2]);
                store.refresh();
                store.flush();
                type = MetadataRequestType.RESOLVED;
                config = current.config;
                break;

            // Refreshes the remote store, then takes config, freshness and id sets from the latest
            // response in the picked store. With no stored response, config is null and persisted
            // false, which makes handleFetch return null later.
            case INITIALIZE:
                remoteStore.refresh();
                Store active = DeviceIds.pickStore(activeStore, localStore);
                final StoredResponse storedResponse = active.getLatest();
                type = MetadataRequestType.RESOLVED;
                config = storedResponse != null ? (MetadataModel) storedResponse.getModel() : null;
                persisted = (storedResponse != null) ? storedResponse.isFresh() : false;
                excludedIds = (storedResponse != null) ? storedResponse.getExcludedIds() : excludedIds;
                includedIds = (storedResponse != null) ? storedResponse.getIncludedIds() : includedIds;
                break;

            // Once a burst has become RESOLVED it stays RESOLVED; for example, FETCH followed by
            // ENROLL merges to RESOLVED carrying ENROLL's config, while ENROLL after a blank
            // request keeps type ENROLL.
            case RESOLVED:
            case ENROLL:
            case CAPTURE:
                if (previous.type == MetadataRequestType.RESOLVED) {
                    type = MetadataRequestType.RESOLVED;
                } else {
                    type = current.type;
                }
                config = current.config;
                break;

            default:
                break;
        }

        ApptimizeLog.debugLocal(tag, strings[0] + type);
        return new PendingRequest(this,
            type,
            current.requestId,
            config,
            persisted,
            (current.name != null && !current.name.isEmpty()) ? current.name : previous.name,
            current.key,
            previous.forced || current.forced,
            (current.results != null ? current.results : previous.results),
            excludedIds,
            includedIds,
            current.sampled,
            current.scope,
            current.label,
            current.counts);
    }

    /**
     * Only RESOLVED and ENROLL produce a FetchResult; the other types are logged or ignored and
     * fall through to the null-result branch.
     */
    private void processEvent(PendingRequest event) {
        ApptimizeLog.debugLocal(tag, strings[9] + event.requestId);
        FetchResult result = null;
        switch (event.type) {
            case OVERRIDE:
            case FETCH:
            case INITIALIZE:
                ApptimizeLog.info(tag, strings[8] + event.type);
                break;

            case RESOLVED:
                result = handleFetch(event);
                break;

            case ENROLL:
                result = handleCached(event);
                break;

            case CAPTURE:
                break;
        }

        if (result != null) {
            // result.config holds the new EnrollmentState; when getAndSet returns the same object,
            // null is passed on, so an unchanged state isn't published again.
            final EnrollmentState before = currentState.getAndSet(result.config);

            wireResult(
                event.requestId,
                result.results,
                activeStore.get().isReady(),
                (result.config == before) ? null : result.config,
                event.counts);

            ApptimizeLog.verboseForced(tag, strings[11] + currentState.get().getTags());
            ApptimizeLog.infoForced(tag, strings[10]);
        } else {
            // Even with no result the requester's id still gets a notification, carrying null
            // results and state.
            wireResult(event.requestId, null, activeStore.get().isReady(), null, event.counts);
        }
    }

    /**
     * Saves the incoming config to the active store when it is newer or differs, and then builds a
     * result from either it or the stored model.
     */
    private FetchResult handleFetch(final PendingRequest request) {
        // A null config (for example, from INITIALIZE with an empty store) is never saved and
        // yields no result.
        if (request.config == null) {
            //Don't save a null response
            ApptimizeLog.debug(tag, strings[15]);
            return null;
        }
        final Store active = activeStore.get();
        MetadataModel config = request.config;
        final StoredResponse response = new StoredResponse(sessionId,
            request.name,
            request.key,
            context.getIdentity().getAppKey(),
            context.getIdentity().getDeviceKey(),
            config,
            request.excludedIds,
            request.includedIds,
            DeviceIds.now(),
            request.persisted);


        final int version = config.getVersion();
        final StoredResponse latest = active.getLatest();

        // The stored model wins when not forced and the stored version is higher, or the versions
        // match and fingerprint and key are equal. For example, incoming 5 against stored 7 keeps
        // 7 and writes nothing; incoming 8 is saved; forced requests are always saved.
        if (!request.forced && latest != null && latest.getModel() != null &&
            (version < latest.getModel().getVersion() ||
                (version == latest.getModel().getVersion() &&
                    DeviceIds.equal(response.getFingerprint(),
                        latest.getFingerprint()) && DeviceIds
                    .equal(response.getKey(), latest.getKey())))) {

            ApptimizeLog.debugLocal(tag, strings[16]);
            config = (MetadataModel) (latest.getModel());
        } else {
            ApptimizeLog.debugLocal(tag, strings[14]);
            active.put(response);
        }

        // Validation runs on the request's own config, not on the stored model that may have
        // replaced it; failure yields no result.
        if (!runValidators(ValidationType.ENROLLMENT, request.config, request.scope)) {
            ApptimizeLog.debug(tag, strings[13]);
            return null;
        }

        // The scope first gets the incoming version, but buildResult then replaces it with the
        // version of the config it receives.
        return buildResult(config, request.results, response,
            request.includedIds, request.sampled,
            request.scope.withVersion(version),
            request.label);
    }

    /**
     * Builds the result from the latest stored response instead of a config carried by the
     * request.
     */
    private FetchResult handleCached(final PendingRequest request) {
        final Store active = activeStore.get();
        final StoredResponse response = active.getLatest();

        if (response == null) {
            ApptimizeLog.debugForced(tag, strings[7]);
            return null;
        }

        final BaseModel model = response.getModel();
        // Only MetadataModel responses can be turned into a result; any other model yields null.
        if (!(model instanceof MetadataModel)) {
            ApptimizeLog.debugForced(tag, strings[4]);
            return null;
        }

        if (!runValidators(ValidationType.EXPOSURE, model, request.scope)) {
            ApptimizeLog.debug(tag, strings[5]);
            return null;
        }

        ApptimizeLog.debug(tag, strings[6]);

        // Reads the store again after validation because validators report back through callbacks;
        // if the response vanished, lost its model or was superseded, for example validated
        // version 3 while the store now holds 4, nothing is applied.
        final StoredResponse check = active.getLatest();
        if (check == null || check.getModel() == null || check.getModel()
            .getVersion() > model.getVersion()) {
            //A new response has been saved, abort applying this change
            return null;
        }

        return buildResult((MetadataModel) model, request.results,
            response, request.includedIds,
            request.sampled, request.scope,
            request.label);
    }

    /**
     * Evaluates the model against the enriched scope with two visitor passes and condition checks,
     * then packages the collected maps and events with the response into an EnrollmentState.
     */
    private FetchResult buildResult(final MetadataModel config,
                                    final ProcessedResults results,
                                    final StoredResponse response,
                                    final Set<Long> includedIds,
                                    final boolean sampled,
                                    EvaluationScope scope,
                                    final String label) {

        // Copies the unkeyed items into a new list, so appending below leaves results unchanged.
        final List<Event> stitched = new ArrayList<>(results.getItems());
        final Map<Long, Event> legacy = results.getKeyed();

        // Order matters here: rules go to keyProvider before getKey is read back into the scope,
        // and delegate attributes are added last.
        scope = scope.withVersion(config.getVersion());
        keyProvider.store(config.getRules(), scope);
        scope = scope.withKey(keyProvider.getKey());
        scope = scope.withAttributes(delegate.getAttributes());

        final Map<String, NamedValueRecord> participatingExperiments = new HashMap<>();
        final Map<String, NamedValueRecord> evaluatedExperiments = new HashMap<>();
        final Map<String, Long> participatingVariants = new HashMap<>();
        final Map<Long, Event> loadedEvents = new HashMap<>();
        final Set<Long> exposedAudiences = new HashSet<>();

        final Set<String> metaFields = new HashSet<>();
        final List<Event> metaEvents = new ArrayList<>();
        final SettingsBuilder settingsBuilder = SettingsBuilder.create();

        // A null primary item list counts as matching, so only failing primary conditions
        // disqualify.
        final boolean disqualified = !allMatch(config.getPrimaryItems(), scope);

        // The simpler experiment pass runs only when no ids are included or the request is
        // sampled.
        if (includedIds.isEmpty() || sampled) {
            wireSimpleVisitors(config, evaluatedExperiments,
                participatingVariants,
                metaEvents, scope, context);
        }

        // Computed before wireVisitors with its own evaluators, so it doesn't depend on that
        // pass's state.
        final Set<String> requiredFlags = collectKeys(config, includedIds, scope);

        wireVisitors(config, legacy, loadedEvents,
            participatingExperiments,
            exposedAudiences,
            participatingVariants,
            metaEvents,
            settingsBuilder,
            includedIds, scope,
            clientId, label, context);

        // An event item is kept when any matchAny condition is true, or when all matchAll
        // conditions hold and the model is not disqualified; an empty matchAny list never matches.
        for (EventItem item : config.getEventItems()) {
            if (anyMatches(item.getMatchAny(), scope) ||
                (allMatch(item.getMatchAll(), scope) && !disqualified)) {
                metaEvents.add(item.getEntry());
            }
        }

        // Keyed legacy events that the visitors didn't load are kept by appending them to the
        // unkeyed list.
        for (Map.Entry<Long, Event> entry : legacy.entrySet()) {
            if (!loadedEvents.containsKey(entry.getKey())) {
                stitched.add(entry.getValue());
            }
        }

        // Pushes the settings that EventRecordHandler gathered during wireVisitors to the
        // reporter.
        reporter.updateConfig(settingsBuilder.getSettings());

        final ProcessedResults processed = new ProcessedResults(loadedEvents, stitched, -1L);
        final EnrollmentState state = new EnrollmentState(response,
            participatingExperiments,
            evaluatedExperiments,
            participatingVariants,
            exposedAudiences,
            includedIds,
            requiredFlags,
            metaEvents,
            label,
            activeStore.get().isReady());

        return new FetchResult(this, processed, state);
    }

    /**
     * Starts every validator with a callback sharing one latch, sized to the number of validators,
     * and one flag, then blocks the drain thread until the latch reaches zero.
     */
    private boolean runValidators(final ValidationType type,
                                  final BaseModel model,
                                  final EvaluationScope scope) {
        final CountDownLatch validationLatch = new CountDownLatch(validators.size());
        // Starts true, so an empty validator list passes: the latch count is zero and the wait
        // loop is skipped.
        final AtomicBoolean isValidated = new AtomicBoolean(true);

        for (final Validator validator : validators) {
            validator.validate(type, model, scope,
                new ResultCallback(this, validationLatch, isValidated));
        }

        // Waiting resumes after an interrupt, so this returns only once the count is zero.
        while (validationLatch.getCount() > 0) {
            try {
                validationLatch.await();
            } catch (InterruptedException ignore) {}
        }

        return isValidated.get();
    }

    /**
     * A null evaluation counts as no match; an empty list returns false.
     */
    private static boolean anyMatches(final List<Condition> conditions, final EvaluationScope scope) {
        for (final Condition condition : conditions) {
            final Boolean matched = condition.evaluate(scope);
            if (matched != null && matched) return true;
        }

        return false;
    }

    /**
     * A null or empty list returns true; a condition returning null fails the whole check.
     */
    private static boolean allMatch(final List<Condition> conditions, final EvaluationScope scope) {
        if (conditions == null) return true;

        for (final Condition condition : conditions) {
            final Boolean matched = condition.evaluate(scope);
            if (!(matched != null && matched)) return false;
        }

        return true;
    }

    /**
     * Walks the model once with a FilterVisitor whose id-set and flag evaluators also act as the
     * collector's filters, then returns the keys the collector gathered.
     */
    private static Set<String> collectKeys(final MetadataModel model,
                                           final Set<Long> includedIds,
                                           final EvaluationScope scope) {
        KeyCollector keyCollector = new KeyCollector();

        IdSetEvaluator idSet = new IdSetEvaluator(includedIds);
        keyCollector.setIdFilter(keyCollector, idSet);
        FlagEvaluator flags = new FlagEvaluator(scope);
        keyCollector.setFlagFilter(keyCollector, flags);

        VisitorChain filterVisitor = new FilterVisitor(keyCollector);
        filterVisitor.add(idSet);
        filterVisitor.add(flags);
        model.accept(filterVisitor);

        return KeyCollector.getCollectedKeys(keyCollector);
    }

    /**
     * Builds the main evaluation graph with bucketingVisitor at its root, then walks the model
     * once. The traversal fills the maps, sets and settings builder passed in.
     */
    private static void wireVisitors(final MetadataModel model,
                                     final Map<Long, Event> legacy,
                                     final Map<Long, Event> loadedEvents,
                                     final Map<String, NamedValueRecord> participatingExperiments,
                                     final Set<Long> exposedAudiences,
                                     final Map<String, Long> participatingVariants,
                                     final List<Event> metaEvents,
                                     final SettingsBuilder settingsBuilder,
                                     final Set<Long> includedIds,
                                     final EvaluationScope scope,
                                     final String clientId,
                                     final String label,
                                     final ConfigHolder context) {

        //Construct required components
        final CollectingVisitor collectingVisitor = new CollectingVisitor(legacy,
            loadedEvents, exposedAudiences, participatingExperiments, participatingVariants, metaEvents, context);

        final ExposureVisitor exposureVisitor = new ExposureVisitor(null);

        final EventRecordHandler recordHandler = new EventRecordHandler(settingsBuilder);

        // Nesting runs the exposure visitor first, then the collecting visitor, then the record
        // handler.
        final VisitorPair collectAndRecordVisitor = new VisitorPair(exposureVisitor,
            new VisitorPair(collectingVisitor, recordHandler));

        final FlagEvaluator flagEvaluator = new FlagEvaluator(scope);
        final BucketRangeEvaluator overrideVisitor = new BucketRangeEvaluator();
        final ExposureDecider exposureDecider = new ExposureDecider();
        final IdSetEvaluator idSetEvaluator = new IdSetEvaluator(includedIds);

        final CurrentVariantStack auxiliaryEvaluator = new CurrentVariantStack();

        // Evaluators are added in this order: flags, id set, bucket ranges, exposure decision,
        // variant stack.
        final BucketingVisitor bucketingVisitor = new BucketingVisitor(clientId, label, collectAndRecordVisitor);
        bucketingVisitor.add(flagEvaluator);
        bucketingVisitor.add(idSetEvaluator);
        bucketingVisitor.add(overrideVisitor);
        bucketingVisitor.add(exposureDecider);
        bucketingVisitor.add(auxiliaryEvaluator);

        //Wire components together
        ExposureDecider.setOverrides(exposureDecider, overrideVisitor);
        ExposureDecider.setFlags(exposureDecider, flagEvaluator);
        ExposureDecider.setEnrollments(exposureDecider, idSetEvaluator);
        BucketRangeEvaluator.setRule(overrideVisitor, bucketingVisitor);
        ExposureVisitor.setFlagEvaluator(exposureVisitor, flagEvaluator);
        ExposureVisitor.setIdSetEvaluator(exposureVisitor, idSetEvaluator);
        ExposureVisitor.setExposureDecider(exposureVisitor, exposureDecider);
        EventRecordHandler.setDecider(recordHandler, exposureDecider);
        CollectingVisitor.setAuxiliaryEvaluator(collectingVisitor, auxiliaryEvaluator);
        CollectingVisitor.setDecider(collectingVisitor, exposureDecider);

        model.accept(bucketingVisitor);
    }

    /**
     * Walks the model with a PermissiveVisitor using flag evaluation and an experiment stack,
     * recording into evaluatedExperiments, participatingVariants and metaEvents.
     */
    private static void wireSimpleVisitors(MetadataModel model, Map<String, NamedValueRecord> evaluatedExperiments,
                                           Map<String, Long> participatingVariants, List<Event> metaEvents,
                                           EvaluationScope scope, ConfigHolder context) {
        final EventRecorder recorder = new EventRecorder(evaluatedExperiments, participatingVariants, metaEvents, context);
        final CurrentExperimentStack auxiliaryHandler = new CurrentExperimentStack();
        EventRecorder.setExperimentStack(recorder, auxiliaryHandler);

        final FlagEvaluator flagEvaluator = new FlagEvaluator(scope);
        EventRecorder.setFlagEvaluator(recorder, flagEvaluator);
        VisitorChain visitor = new PermissiveVisitor(recorder).add(flagEvaluator)
            .add(auxiliaryHandler);
        model.accept(visitor);
    }

    /**
     * Hands a RequestIdNotifier holding the handle, results, state and counts to
     * ThreadHelper.runOn, so delivery happens outside the drain loop's own flow.
     */
    private void wireResult(final int handle, final ProcessedResults results,
                                   final boolean downloaded,
                                   final EnrollmentState state,
                                   Map<Integer, Integer> events) {
        ApptimizeLog.debugLocal(tag, strings[12] + handle);
        ThreadHelper.runOn(tag, new RequestIdNotifier(this, handle, results, state, events));
    }

}
