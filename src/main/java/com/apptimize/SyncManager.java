/*
 * Tracks which of two StateStore objects is current: the default one passed in, or a local one
 * built from the config store. It turns events and server revisions into evaluated experiment
 * values, SDK parameters and a persisted StateSnapshot. Events enter through recordEvent and
 * storeEvent, which either keep them on the current store or hand them to observers with a
 * RevisionCallback; applyRevision then runs processRevisionUpdate, which evaluates conditions,
 * runs the fetch and main pipelines, updates the parameter store, saves the snapshot and publishes
 * results. commitRevision switches to the local store, revertToDefault switches back, and
 * maybeFlush counts failures against the local store. State changes are also pushed through a
 * reflective bridge with an Adler32 checksum of the snapshot's ids and keys, and shared fields are
 * guarded by the instance lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Holds the current experiment state and applies the revisions it receives.
 */
public class SyncManager implements SyncService {
    /**
     * Simple class name, passed as the tag to every Logger call in this class.
     */
    final static String logTag = SyncManager.class.getSimpleName();

    /**
     * Not copied here; each notification builds ObserverList.copyOf from this list at the moment
     * it is sent.
     */
    final private List<Dispatcher> observers;
        
    /**
     * Always refers to either defaultState or localState, and isUsingLocalState tells them apart
     * by reference, so it must never be set to an equal but different store.
     */
    StateStore currentState;
    
    final private String deviceId;
    final private String appKey;
    
    final private ReentrantTaskRunner taskRunner;
    
    /**
     * Holds the snapshotSource constructor argument; its get() result is what SnapshotLoader loads
     * from in processPendingEvent and saves to in saveSnapshot.
     */
    private ObjectSource configSource;
    
    /**
     * Same object as the initial state; revertToDefault makes it current again, and recordEvent
     * writes events here while the local store is in use.
     */
    final private StateStore defaultState;
    /**
     * Built from configStore in the constructor; commitRevision makes it current, and so does the
     * constructor when it already holds an event.
     */
    final private StateStore localState;
    
    private GroupSource groupSource;
    
    final private IdentityProvider identityProvider;
    
    final private SessionManager sessionManager;
    
    final private ExperimentStore parameterStore;
    
    /**
     * Assigned only if all three getDeclaredMethod lookups succeed; its invoke calls pass a
     * string-table name, the current checksum and an argument array.
     */
    private ScriptInvoker bridge;
    
    /**
     * Latest snapshot, null until restored, saved or loaded; checksum and getSnapshotIds treat
     * null as empty sets.
     */
    private StateSnapshot snapshot;
    
    /**
     * Counts maybeFlush calls while the local store is current; commitRevision resets it to 0.
     */
    private int failureCount = 0;
    
    /**
     * Creates new experiment sync manager
     *
     * @param state initial and default application state
     * @param configStore source of the local state store
     * @param dispatchers bunch of observers to notify about revisions
     * @param appKey app key for pipeline
     * @param deviceId device id for event records
     * @param taskRunner task runner for scheduling tasks
     */
    public SyncManager(StateStore state, ObjectSource snapshotSource,
                ObjectSource configStore, List<Dispatcher> dispatchers,
                SessionManager manager, ExperimentStore store,
                IdentityProvider identityProvider, String appKey, String deviceId, ReentrantTaskRunner taskRunner,
                GroupSource groupSource) {
        // Current and default start as the same object, so isUsingLocalState is false unless the
        // local store takes over just below.
        this.currentState = state;
        this.defaultState = state;
        this.configSource = snapshotSource;
        this.observers = dispatchers;
        this.sessionManager = manager;
        this.parameterStore = store;
        this.identityProvider = identityProvider;
        
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.taskRunner = taskRunner;
        
        this.groupSource = groupSource;
        
        Logger.debug(logTag, stringTable[5]);
        localState = new StateStore(configStore, taskRunner, true);
        // A local store that already carries an event becomes current immediately and is synced,
        // instead of the default state.
        if (localState.getEvent() != null) {
            currentState = localState;
            localState.sync();
        }

        try {
            // Each registered name is bound to a reflective Method whose parameter types must
            // match the declared signature exactly; a mismatch throws NoSuchMethodException, which
            // is logged below. Calls from the proxy are run on the task runner's executor.
            bridge = new ProxyBuilder(this)
                          .addMethod(stringTable[6], SyncManager.class.getDeclaredMethod("restoreSnapshot", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                          .addMethod(stringTable[9], SyncManager.class.getDeclaredMethod("scheduleRefresh"))
                          .addMethod(stringTable[8], SyncManager.class.getDeclaredMethod("applyServerResponse", Map.class))
                          .build(taskRunner.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, stringTable[7], e);
        }
    }
 
    /**
     * Feeds the checksum of the snapshot ids and then that of the keys into one Adler32, so
     * swapping the two calls changes the result; with no snapshot, both sets are empty. Holding
     * the lock keeps snapshot from being replaced between the two reads.
     */
    @Override
    public synchronized long checksum() {
        Set<Long> ids = new HashSet<Long>();
        Set<String> keys = new HashSet<String>();
        if (snapshot != null) {
            ids = snapshot.getIds();
            keys = snapshot.getKeys();
        }

        Adler32 checksum = new Adler32();
        CryptoUtil.updateChecksum(checksum, CryptoUtil.checksum(ids));
        CryptoUtil.updateChecksum(checksum, CryptoUtil.checksum(keys));
        return checksum.getValue();
    }

    /**
     * The SyncService lifecycle and flush hooks do nothing in this implementation.
     */
    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void flush() {}

    /**
     * With the default state current, the event goes through storeEvent with store set to false,
     * so it may be applied directly or dispatched.
     */
    public synchronized void recordEvent(ExperimentConfig experiment, String event, String connectionType,
                                         EventBatch results, Set<Long> cachedIds, ConfigSnapshot snapshot) {
        if (!isUsingLocalState()) {
            storeEvent(experiment, event, connectionType, false, results, cachedIds, snapshot);
            return;
        }

        // while the local state is in use, the event is kept for the default state
        EventRecord newEvent = new EventRecord(deviceId, event, connectionType,
                                               taskRunner.getClock().currentTime(), experiment,
                                               cachedIds, Clock.now());
        // Only the default state receives the event; observers are not notified and the local
        // store keeps its own event.
        defaultState.setEvent(newEvent);
    }

    /**
     * Stores the event, or hands it to the observers when it is forced or
     * replaces the current one.
     */
    synchronized void storeEvent(ExperimentConfig experiment, String event, String connectionType,
                                 boolean store, EventBatch results,
                                 Set<Long> cachedIds, ConfigSnapshot snapshot) {
        // The new record is stamped twice: once with the task runner's clock and once with
        // Clock.now().
        EventRecord currentEvent = currentState.getEvent();
        EventRecord newEvent = new EventRecord(deviceId, event, connectionType,
                                               taskRunner.getClock().currentTime(), experiment,
                                               cachedIds, Clock.now());
        // When store is false and shouldReplace says no, the event simply overwrites the current
        // one. Example: the current event is an ExperimentConfig named "open" with priority 3, and
        // the pending one has the same name and identifier with priority 3, so it is stored
        // without dispatch.
        if (!store && !shouldReplace(currentEvent, newEvent)) {
            currentState.setEvent(newEvent);
            return;
        }
        
        // forced or replacing event: notify observers before applying it
        int priority = experiment.getPriority();
        // The callback runs synchronously through ObserverCallback in the calling thread, still
        // under this lock. The event is not set on the current state here.
        dispatchToObservers(experiment, new RevisionCallback(this, priority, newEvent, experiment, results, cachedIds, snapshot));
    }
    
    /**
     * Only acts when the executor is active and the local store is current; otherwise the count is
     * left untouched.
     */
    void maybeFlush() {
        if (!taskRunner.getExecutor().isActive()) {
            return;
        }
    
        if (!isUsingLocalState()) {
            return;
        }

        int failures;
        synchronized (this) {
            // The increment happens under the lock, but the comparison below uses the local copy,
            // so the lock is not held while syncing or reverting.
            failures = ++this.failureCount;
        }
        // After commitRevision resets the count, the first call syncs the local store and the
        // second reverts. Later calls return early, because the default state is then current.
        if (failures == 2) {
            revertToDefault();
        } else if (failures == 1) {
            this.currentState.sync();
        }
    }

    /**
     * Processes the pending event, or runs the alternate when there is none.
     */
    public synchronized void processPendingEvent(EventBatch results,
                                                 Set<Long> cachedIds, ConfigSnapshot snapshot, 
                                                 Runnable alternate) {
        // An ExperimentConfig event is processed through ProcessCallback. Any other content
        // reloads the snapshot first and uses LoadCallback. With no event, alternate runs directly
        // while this lock is held.
        EventRecord currentEvent = currentState.getEvent();
        if (currentEvent != null) {
            StateContent revision = currentEvent.getContent();
            if (revision instanceof ExperimentConfig) {
                notifyObservers(revision, new ProcessCallback(this, revision, results, currentEvent, cachedIds, snapshot, alternate));
            } else {
                // The snapshot is replaced by whatever SnapshotLoader.load returns before
                // observers are notified.
                this.snapshot = SnapshotLoader.load(configSource.get(), taskRunner);
                notifyObservers(revision, new LoadCallback(this, alternate));
            }
        } else {
            Logger.info(logTag, stringTable[13]);
            alternate.run();
        }
    }

    /**
     * Applies revision update unless the current event already has a higher revision.
     */
    synchronized void applyRevision(StateContent revision, EventBatch results,
                                            EventRecord newEvent, Set<Long> cachedIds, ConfigSnapshot snapshot) {
        // Only a strictly higher current priority blocks the update. Example: current 5 and
        // revision 3 returns early, while 5 and 5 proceeds. The revision must be an
        // ExperimentConfig for the cast below.
        EventRecord currentEvent = getCurrentEvent();
        if (currentEvent != null && currentEvent.getContent().getPriority() > revision.getPriority()) {
            return;      // current event is newer
        }
        
        processRevisionUpdate((ExperimentConfig)revision, results, newEvent, cachedIds, snapshot);
    }
    
    /**
     * Helper method to create callback runner
     *
     * @param observers list of observers
     * @param runnable user supplied runnable
     * @return runnable to use
     */
    static Runnable createCallbackRunner(StateContent revision, ObserverList<Dispatcher> observers, Runnable runnable) {
        // Wraps the callback in an ObserverCallback, which dispatchToObservers uses on the
        // storeEvent path.
        return new ObserverCallback(observers, runnable, revision);
    }
    
    /**
     * Helper method to create notify runner
     *
     * @param observers list of observers
     * @param runnable user supplied runnable
     * @return runnable to use
     */
    private static Runnable createRunner(StateContent revision, ObserverList<Dispatcher> observers, Runnable runnable) {
        // Wraps the callback in a NotifyRunnable, which notifyObservers uses on the
        // processPendingEvent path.
        return new NotifyRunnable(observers, runnable, revision);
    }
    
    /**
     * Helper method to notify dispatchers about new revision available with user provided callback
     *
     * @param revision objects with which we should notify observers
     * @param runnable user supplied runnable
     */
    private void dispatchToObservers(StateContent revision, Runnable runnable) {
        // notify interested clients
        createCallbackRunner(revision, ObserverList.copyOf(observers), runnable).run();
    }
    
    /**
     * Helper method to notify dispatchers with new revision available
     *
     * @param revision objects with which we should notify observers
     * @param runnable user supplied runnable
     */
    private void notifyObservers(StateContent revision, Runnable runnable) {
        // Runs immediately in the calling thread on a copy of the observers taken now.
        createRunner(revision, ObserverList.copyOf(observers), runnable).run();
    }
    
    /**
     * Switches back to the default state and re-enrolls its revision.
     */
    public void revertToDefault() {
        // Only the switch is done under the lock. The outgoing store is synced before it is
        // dropped, and enrollment and the bridge call run after the lock is released.
        StateContent currentRevision = null;
        EventRecord currentEvent;
        synchronized (this) {
            currentState.sync();
            currentState = defaultState;
            currentEvent = currentState.getEvent();
            if (currentEvent != null) {
                currentRevision = currentEvent.getContent();
            }
        }
        // instanceof is false for null, so nothing is enrolled when the default state has no event
        // or holds non-config content.
        if (currentRevision instanceof ExperimentConfig) {
            sessionManager.enrollUserAsync((ExperimentConfig)currentRevision,
                                     currentEvent.getEventName(), currentEvent.getConnectionType(), true);
        }
        
        // checksum() takes the lock again and is computed after the switch. The single argument is
        // null.
        bridge.invoke(stringTable[4], checksum(),
                              new Object[] { null });
    }

    /**
     * Registered on the bridge. A null map reverts to the default state. A parse failure is logged
     * and reported and changes nothing, and only a parsed revision is committed.
     */
    public void applyServerResponse(Map<Object, Object> inputMap) {
        if (inputMap == null) {
            revertToDefault();
            return;
        }

        ExperimentConfig revision = null;
        try {
            revision = ExperimentConfig.fromJson(JsonMaps.toJsonObject(inputMap), taskRunner);
        } catch (JSONException e) {
            Logger.warn(logTag, stringTable[10], e);
            taskRunner.getStore().report(ErrorCode.E, e);
        }

        if (revision != null) {
            commitRevision(revision);
        }
    }
    
    /**
     * Switches to the local state and enrolls the given revision.
     */
    public void commitRevision(ExperimentConfig inputRevision) {
        // The count is reset first so maybeFlush starts over. The local store is synced before
        // reset, in that order, and both happen under the lock.
        synchronized (this) {
            this.failureCount = 0;
            
            Logger.debug(logTag, stringTable[0]);
            currentState = localState;
            currentState.sync();
            currentState.reset();
        }
        
        // Enrolls with an empty event name and a null connection type. This happens before the
        // bridge call, so it stands even if serialization below fails.
        sessionManager.enrollUserAsync(inputRevision, "", null, true);

        try {
            bridge.invoke(stringTable[2], checksum(),
                                  new Object[] { JsonMaps.toMap(inputRevision.toJson()) });
        } catch (JSONException e) {
            Logger.warn(logTag, stringTable[1], e);
            taskRunner.getStore().report(ErrorCode.E, e);
        }
    }

    /**
     * Inverse of deserializeEntries: each value becomes its JSON object as a map under the same
     * key, and an empty map gives an empty result.
     */
    private static Map<String, Map<Object, Object>> serializeEntries(Map<String, ExperimentValue> entries) throws JSONException {
        Map<String, Map<Object, Object>> serialized = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, ExperimentValue> entry : entries.entrySet()) {
            serialized.put(entry.getKey(), JsonMaps.toMap(entry.getValue().toJson()));
        }
        return serialized;
    }
    
    /**
     * A parsed value that is not an ExperimentValue raises ClassCastException, which is rethrown
     * as JSONException so callers handle one type; any failing entry aborts the whole map.
     */
    private Map<String, ExperimentValue> deserializeEntries(Map<String, Map<Object, Object>> serialized) throws JSONException {
        Map<String, ExperimentValue> entries = new HashMap<String, ExperimentValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : serialized.entrySet()) {
            try {
                entries.put(entry.getKey(), (ExperimentValue)Value.fromJson(JsonMaps.toJsonObject(entry.getValue()), taskRunner));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return entries;
    }

    /**
     * Bridge entry whose parameter order and types mirror the arguments saveSnapshot passes and
     * the getDeclaredMethod lookup. If any part fails to parse, the existing snapshot is kept.
     */
    private synchronized void restoreSnapshot(Map<Object, Object> eventJson, Map<String, Map<Object, Object>> serializedExperiments,
                                              Map<String, Map<Object, Object>> serializedFeatures,
                                              Map<String, Long> keyToVariantId, Set<Long> activeIds,
                                              Set<String> snapshotKeys,
                                              List<Object> activeExperiments) {
        try {
            this.snapshot = new StateSnapshot(EventRecord.fromJson(JsonMaps.toJsonObject(eventJson), taskRunner),
                                              deserializeEntries(serializedExperiments),
                                              deserializeEntries(serializedFeatures),
                                              keyToVariantId, activeIds, snapshotKeys,
                                              ActiveExperiment.fromJsonArray(JsonMaps.toJsonArray(activeExperiments)));
        } catch (JSONException e) {
            Logger.warn(logTag, stringTable[17], e);
            taskRunner.getStore().report(ErrorCode.E, e);
        } catch (MissingValueException e) {
            Logger.warn(logTag, stringTable[16], e);
            taskRunner.getStore().report(ErrorCode.E, e);
        }
    }
    
    /**
     * Stores the new snapshot and passes it to the bridge.
     */
    private synchronized void saveSnapshot(EventRecord newEvent,
                                           Map<String, ExperimentValue> newExperiments,
                                           Map<String, ExperimentValue> newFeatures,
                                           Map<String, Long> weightSnapshot,
                                           Set<Long> activeIds,
                                           Set<String> snapshotKeys,
                                           List<ActiveExperiment> activeExperiments) {
        // Replaces the in-memory snapshot and persists it before calling the bridge, so the
        // checksum sent reflects the new snapshot.
        snapshot = new StateSnapshot(newEvent, newExperiments, newFeatures, weightSnapshot,
                                     activeIds, snapshotKeys, activeExperiments);
        SnapshotLoader.save(configSource.get(), snapshot);

        try {
            // Argument order must match restoreSnapshot's parameters: event, experiments,
            // features, weights, active ids, keys, active experiments.
            bridge.invoke(stringTable[11], checksum(), new Object[] {
                            JsonMaps.toMap(newEvent.toJson()),
                            serializeEntries(newExperiments),
                            serializeEntries(newFeatures),
                            weightSnapshot,
                            activeIds,
                            snapshotKeys,
                            JsonMaps.toList(ActiveExperiment.toJsonArray(activeExperiments))  });
        } catch (JSONException e) {
            Logger.warn(logTag, stringTable[12], e);
            taskRunner.getStore().report(ErrorCode.E, e);
        }
    }
    
    /**
     * Processes update for revision
     *
     * @param revision objects to process
     * @param results lastest local experiments data
     * @param newEvent new event instance
     * @param cachedIds existing experiments ids used during pipeline execution
     * @param snapshot values snapshot
     */
    private synchronized void processRevisionUpdate(ExperimentConfig revision, EventBatch results, EventRecord newEvent,
                                       Set<Long> cachedIds, ConfigSnapshot snapshot) {
        // Output starts as a copy of the batch values; cached values the pipeline did not
        // reproduce are appended later.
        List<ResultValue> outputValues = new ArrayList<ResultValue>(results.getValues());
        
        Map<Long, ResultValue> cachedValues = results.getCachedValues();
        
        // Extras are applied before the config snapshot is derived, so the toggles read below
        // include them.
        identityProvider.applyExtras(revision.getExtras(), snapshot);
        // The derived snapshot adds current toggles, current groups and the revision priority as
        // its version.
        ConfigSnapshot configSnapshot = snapshot.withToggles(identityProvider.getToggles())
                                       .withGroups(groupSource.getCurrent()).withVersion(revision.getPriority());

        Map<String, ExperimentValue> experimentValues = new HashMap<String, ExperimentValue>();
        Map<String, ExperimentValue> featureValues = new HashMap<String, ExperimentValue>();
        Map<String, Long> weightSnapshot = new HashMap<String, Long>();
        Map<Long, ResultValue> currentValues = new HashMap<Long, ResultValue>();
        
        Set<Long> activeIds = new HashSet<Long>();
        List<ActiveExperiment> activeExperiments = new ArrayList<ActiveExperiment>();

        SdkParametersBuilder bucket = SdkParametersBuilder.create();
        
        // Computed once for every condition below; null targeting rules count as met.
        final boolean targeted = allConditionsMet(revision.getTargetingRules(), configSnapshot);
        
        // The fetch pipeline runs only when there are no cached ids, and it fills featureValues,
        // weightSnapshot and activeExperiments.
        if (cachedIds.isEmpty()) {
            buildFetchPipeline(revision, featureValues, weightSnapshot, activeExperiments, configSnapshot, taskRunner);
        }
            
        Set<String> snapshotKeys = collectKeys(revision, cachedIds, configSnapshot);

        // The main pipeline fills currentValues, experimentValues, activeIds, weightSnapshot and
        // activeExperiments, and writes parameters into bucket.
        buildPipeline(revision, cachedValues, currentValues, experimentValues, activeIds,
                weightSnapshot, activeExperiments, bucket, cachedIds, configSnapshot, appKey, taskRunner);

        for (ExperimentCondition condition : revision.getConditions()) {
            // A condition is active if any of its any-conditions holds, or if all of its
            // all-conditions hold and targeting passed. Example: an empty any-list with a null
            // all-list is added only when targeted is true.
            if (anyConditionMet(condition.getAnyConditions(), configSnapshot)
                    || (allConditionsMet(condition.getAllConditions(), configSnapshot) && targeted)) {
                activeExperiments.add(condition.getActiveExperiment());
            }
        }

        // keep cached values that the pipeline did not produce again
        for(Map.Entry<Long, ResultValue> entry : cachedValues.entrySet()) {
            // Example: cached ids {1, 2} with current {2} appends only cached value 1.
            if (!currentValues.containsKey(entry.getKey())) {
                outputValues.add(entry.getValue());
            }
        }
         
        // Parameters are updated before the snapshot is saved and results are published.
        parameterStore.update(bucket.build());
        saveSnapshot(newEvent, experimentValues, featureValues, weightSnapshot, activeIds, snapshotKeys, activeExperiments);
        
        // The batch carries the freshly produced values, the merged output list and -1L.
        reportResult(new EventBatch(currentValues, outputValues, -1L));
        Logger.verbose(logTag, stringTable[14] + snapshotKeys);
        Logger.verbose(logTag, stringTable[15]);
    }
    
    /**
     * A null evaluation counts as not met, and an empty list gives false.
     */
    private static boolean anyConditionMet(List<Condition> items, ConfigSnapshot configSnapshot) {
        for (Condition condition : items) {
            Boolean result = condition.evaluate(configSnapshot);
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list and an empty list both give true; any null or false evaluation gives false.
     */
    private static boolean allConditionsMet(List<Condition> items, ConfigSnapshot configSnapshot) {
        if (items == null) {
            return true;
        }

        for (Condition condition : items) {
            Boolean result = condition.evaluate(configSnapshot);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The filter and context holder are shared by the collector and registered on the visitor, so
     * they see the same traversal. The keys gathered during accept are returned.
     */
    static private Set<String> collectKeys(ExperimentConfig experiments, Set<Long> cachedIds, ConfigSnapshot config) {
        VariableNameCollector collector = new VariableNameCollector();
        IdSetFilter filter = new IdSetFilter(cachedIds);
        collector.filter = filter;
        ContextHolder contextHolder = new ContextHolder(config);
        collector.contextHolder = contextHolder;
        RevisionVisitor visitor = new RevisionVisitor(collector);
        // register context handlers
        visitor.register(filter);
        visitor.register(contextHolder);

        experiments.accept(visitor);

        return collector.keys;
    }
    
    /**
     * Chains source to mapper to sink, with the sink writing into bucket. Every handler is
     * registered on the runner and wired to the shared context before accept runs the traversal.
     */
    static private void buildPipeline(ExperimentConfig experiments, Map<Long, ResultValue> cachedValues,
                                      Map<Long, ResultValue> currentValues,
                                      Map<String, ExperimentValue> experimentValues, Set<Long> activeIds,
                                      Map<String, Long> weightSnapshot, List<ActiveExperiment> activeExperiments,
                                      SdkParametersBuilder bucket, Set<Long> cachedIds,
                                      ConfigSnapshot config, String appKey, ReentrantTaskRunner taskRunner) {
        PipelineMapper mapper = new PipelineMapper(cachedValues, currentValues,
                                                   activeIds, experimentValues,
                                                   weightSnapshot, activeExperiments, taskRunner);
        // dispatch tree
        PipelineSource source = new PipelineSource();
        PipelineSink sink = new PipelineSink(bucket);
        PipelineChain dispatch = new PipelineChain(source, new PipelineChain(mapper, sink));
        
        ContextHolder contextHolder = new ContextHolder(config);
        
        PipelineHandler handler = new PipelineHandler();
        PipelineContext context = new PipelineContext();
        IdSetFilter filter = new IdSetFilter(cachedIds);
        IdentityRecordConverter identityConverter = new IdentityRecordConverter();
        
        PipelineRunner runner = new PipelineRunner(appKey, dispatch);
        runner.register(contextHolder);
        runner.register(filter);
        runner.register(handler);
        runner.register(context);
        runner.register(identityConverter);

        // init context
        context.handler = handler;
        context.contextHolder = contextHolder;
        context.filter = filter;

        // dispatch init
        handler.runner = runner;
        
        // init source(s)
        source.contextHolder = contextHolder;
        source.filter = filter;
        source.context = context;

        // init sink(s)
        sink.context = context;
        
        // init mapper(s)
        mapper.converter = identityConverter;
        mapper.context = context;
        
        // run the pipeline over the revision
        experiments.accept(runner);
    }
    
    /**
     * Fetches values, weights and active experiments through a visitor that carries the fetch step
     * and context holder as registered handlers.
     */
    static private void buildFetchPipeline(ExperimentConfig experiments, Map<String, ExperimentValue> experimentValues, Map<String, Long> weightSnapshot,
                                           List<ActiveExperiment> activeExperiments, ConfigSnapshot config, ReentrantTaskRunner taskRunner) {
        final FetchSource experimentFetcher = new FetchSource(experimentValues, weightSnapshot, activeExperiments, taskRunner);
        final PipelineStep fetchStep = new PipelineStep();
        experimentFetcher.step = fetchStep;
        final ContextHolder contextHolder = new ContextHolder(config);
        experimentFetcher.contextHolder = contextHolder;
        
        experiments.accept(new RevisionVisitor(experimentFetcher).register(contextHolder).register(fetchStep));
    }
    
    /**
     * Checks run in order: no current event, a higher pending priority, non-config current
     * content, a different event name, then a different identifier. Only when all of them fail is
     * the event kept in place. Example: pending priority 2 against current 3 with another name
     * gives true.
     */
    private static boolean shouldReplace(EventRecord currentEvent, EventRecord pendingEvent) {
        if (currentEvent == null) {
            return true;
        }
        if (pendingEvent.getContent().getPriority() > currentEvent.getContent().getPriority()) {
            return true;
        }
        if (!(currentEvent.getContent() instanceof ExperimentConfig)) {
          return true;
        }
        if (!pendingEvent.getEventName().equals(currentEvent.getEventName())) {
            return true;
        }
        if (!pendingEvent.getIdentifier().equals(currentEvent.getIdentifier())) {
            return true;
        }

        return false;
    }

    /**
     * A CopyOnWriteArrayList, so iteration needs no lock even while listeners are added.
     */
    List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>(); 
    
    public synchronized void addListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Publishing runs later on the worker pool, and the bridge call carries only the checksum,
     * with no arguments.
     */
    private synchronized void reportResult(EventBatch results) {
        taskRunner.getClock().post(ThreadPools.worker, new ResultsPublisher(this, results)); 
  
        bridge.invoke(stringTable[3], checksum(), new Object[0]);
    }
    
    /**
     * Bridge entry that posts RefreshCompleteTask on the worker pool and returns at once.
     */
    synchronized void scheduleRefresh() {
        taskRunner.getClock().post(ThreadPools.worker, new RefreshCompleteTask(this));
    }

    /**
     * Compares by reference, matching how currentState is switched.
     */
    final synchronized boolean isUsingLocalState() {
        return currentState != defaultState;
    }

    public synchronized EventRecord getCurrentEvent() {
        return currentState.getEvent();
    }

    public synchronized Set<Long> getSnapshotIds() {
        if (snapshot != null) {
            return snapshot.getIds();
        }
        // Raw immutable empty set; callers must not add to it.
        return Collections.EMPTY_SET;
    }

    public synchronized StateSnapshot getSnapshot() {
        return snapshot;
    }
    
    /**
     * Filled once at class load and indexed 0 to 17 by the log and bridge calls above.
     */
    private static final String[] stringTable;
    static {
        // string literals are stored XOR-encoded with a five-step key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask picked by position modulo 5. Example: position 7
        // gives 7 % 5 = 2 and mask 11. Applying the same XOR again restores the input.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Decoded strings are interned, so equal entries share one instance.
            decoded[index] = new String(chars).intern();
        }
        stringTable = decoded;
    }
}
