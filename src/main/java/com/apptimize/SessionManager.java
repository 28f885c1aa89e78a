/*
 * Runs one device's experiment session. Custom, private and participant attributes, forced
 * experiment ids, settings, groups and session data are gathered into a ConfigSnapshot and passed
 * to a SyncManager, which evaluates and stores the experiment configuration. It reports back
 * through callbacks that reach applyRefreshResult and processRefreshResult; these send enrollment
 * batches, record history snapshots and schedule saves and syncs on the worker pool. Public entry
 * points mostly hold this object's monitor while touching the shared recorders and stores, and
 * once shutdown is set they return without doing work. Listener callbacks go through copy-on-write
 * lists or a task queue on the callback pool, so listener code does not run under the monitor.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SessionManager {

    static final String TAG = SessionManager.class.getSimpleName();

    /**
     * Lookup table filled once in the static initializer and read only by index, as log text,
     * property keys, reflective class and method names, and map keys.
     */
    private static final String[] STRINGS;

    static {
        // Each entry is decoded in place, so its position in this array is the index the rest of
        // the class uses.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // The output array has the same length as the input, so every index maps one to one.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Undoes the XOR masking applied to the string table.
    private static String decode(final String value) {
        // toCharArray returns a new array, so editing chars leaves the caller's string untouched.
        final char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            final int mask;
            // The mask repeats every five characters and is chosen by position modulo 5; for
            // example, position 7 gives 7 % 5 = 2 and uses the third case.
            switch (position % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 117;
                    break;
            }
            // XOR with the same mask is its own inverse. Both operands fit in 16 bits, so the cast
            // back to char loses nothing.
            chars[position] = (char) (chars[position] ^ mask);
        }
        // Interning returns the shared canonical instance, so equal decoded entries resolve to one
        // object.
        return new String(chars).intern();
    }

    private final String deviceId;
    private final DataProvider dataProvider;
    /**
     * Built in the constructor. Every read of the current event, snapshot or enrolled ids goes
     * through it.
     */
    private final SyncManager experimentController;
    final EventQueue eventLogger;
    final EventPersister eventPersister;
    private final StateStore stateStore;
    /**
     * Taken from sdkConfig and used only to timestamp the stored user state in saveUserState.
     */
    private final UserState clock;
    private final MetricsRecorder metricsRecorder;
    private final AttributeStore attributeStore;
    private final IdentityProvider settingsStore;
    private final SnapshotTracker historyStore;
    private final AttributeLookup participantProvider;
    private final GroupStore groupStore;
    /**
     * Written and read only under the monitor. invokeRunListener copies it under the lock and then
     * calls it outside the lock.
     */
    private Apptimize.OnExperimentRunListener runListener;
    private final Context appContext;
    /**
     * Supplies the executor whose thread owns pendingCount, and the clock.
     */
    private ReentrantTaskRunner sdkConfig;

    /**
     * Stays null if the reflective lookup of adjustPendingCount fails in the constructor.
     */
    private Reporter reporter;
    /**
     * Changed only on the executor thread, which is why adjustPendingCount updates it without
     * taking the monitor.
     */
    private int pendingCount = 0;
    /**
     * Volatile so the unsynchronized shutdown checks at the top of many methods see
     * shutdownManager's write.
     */
    volatile boolean shutdown = false;

    /**
     * Copy-on-write lists let listeners be added or removed while notification loops iterate,
     * without locking.
     */
    List<ExperimentListener> listeners = new CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<TrackingListener> trackingListeners = new CopyOnWriteArrayList<>();

    /**
     * Experiment ids already counted as activated since the last processRefreshResult, which
     * clears it. A false return from add marks a repeat activation.
     */
    private final Set<Long> activatedIds = new HashSet<>();
    /**
     * Restored from the stored EventRecord when one exists. Passed to every SyncManager call and
     * written back by saveForcedIds.
     */
    private final Set<Long> forcedIds;
    /**
     * Runs run-listener callbacks on the callback pool instead of on the caller's thread.
     */
    private final TaskQueue taskQueue;

    final boolean explicitEnablingRequired;

    /**
     * Both are resolved by buildReflection. notifyExternalSdk does nothing unless both are
     * non-null.
     */
    private Method trackMethod = null;
    private Method setTestsMethod = null;
    private ExperimentStore deviceInfo;
    /**
     * A third gate for notifyExternalSdk, alongside the two reflected methods.
     */
    private final boolean thirdPartyExportEnabled;

    public SessionManager(final StateStore stateStore, final EventQueue eventLogger,
                          final DataProvider dataProvider, final MetricsRecorder metricsRecorder,
                          final AttributeStore attributeStore, final IdentityProvider settingsStore,
                          final GroupStore groupStore, final SnapshotTracker historyStore,
                          final Apptimize.OnExperimentRunListener runListener,
                          final List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                          final AttributeLookup participantProvider, final String appKey,
                          final String deviceId, final Map<String, Object> publicCustomAttributes,
                          final Map<String, Object> privateCustomAttributes, final ObjectSource source,
                          final ObjectSource defaultSource, final Dispatcher dispatcher,
                          final EventPersister eventPersister,
                          final Context appContext, final ReentrantTaskRunner sdkConfig,
                          final ExperimentStore deviceInfo, final boolean explicitEnablingRequired, boolean thirdPartyExportEnabled) {
        this.taskQueue = new TaskQueue(ThreadPools.callbacks);
        // sdkConfig must be non-null here, since the clock is read from it before any other field
        // is set.
        this.clock = sdkConfig.getClock();
        this.stateStore = stateStore;
        this.eventLogger = eventLogger;
        this.dataProvider = dataProvider;
        this.metricsRecorder = metricsRecorder;
        this.attributeStore = attributeStore;
        this.settingsStore = settingsStore;
        this.groupStore = groupStore;
        this.historyStore = historyStore;
        this.participantProvider = participantProvider;
        this.eventPersister = eventPersister;
        this.appContext = appContext;
        this.sdkConfig = sdkConfig;

        this.runListener = runListener;

        // A null list is accepted and leaves processedListeners empty.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }

        this.explicitEnablingRequired = explicitEnablingRequired;

        this.deviceInfo = deviceInfo;

        this.thirdPartyExportEnabled = thirdPartyExportEnabled;

        this.deviceId = deviceId;

        // Reflection is resolved early so the method fields are set before any refresh can reach
        // notifyExternalSdk.
        buildReflection();

        try {
            // Binds adjustPendingCount by name so a call from another thread can be replayed on
            // the executor. A lookup failure is only logged and leaves reporter null.
            reporter = new MethodBinder(this).addMethod(STRINGS[22],
                    SessionManager.class.getDeclaredMethod("adjustPendingCount", Integer.class)).build(sdkConfig.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[23], e);
        }

        groupStore.setResultHandler(new ResultHandler(this));

        // The dispatchers reach SyncManager in this order: device module, group module, then the
        // caller-supplied dispatcher.
        final List<Dispatcher> modeList = new ArrayList<>();
        final Dispatcher deviceParticipant = new DeviceModule(deviceInfo);
        modeList.add(deviceParticipant);
        modeList.add(groupStore.getModule());
        modeList.add(dispatcher);

        // The controller receives this manager and the group store's source, so it must be built
        // after groupStore is configured and before anything asks for snapshots.
        this.experimentController = new SyncManager(stateStore, source, defaultSource, modeList, this, deviceInfo, settingsStore, deviceId, appKey, sdkConfig, groupStore.getSource());

        eventPersister.attach(this);

        experimentController.addListener(new ResultsCallback(this));

        // forcedIds must be assigned here, before refresh, because refresh passes it to the
        // controller. With no stored event it starts as an empty set.
        final EventRecord state = stateStore.getEvent();
        if (state != null) {
            forcedIds = state.getForcedIds();
            Logger.debug(TAG, STRINGS[24] + forcedIds.toString());
        } else {
            forcedIds = new HashSet<>();
        }
        // Runs last because buildState reads nearly every field set above.
        refresh(publicCustomAttributes, privateCustomAttributes);
    }

    private synchronized void refresh(Map<String, Object> attributes, Map<String, Object> deviceAttributes) {
        // The initial and forced-id refreshes use ProcessedNotifyTask as the completion callback.
        refreshWithCallback(attributes, deviceAttributes, new ProcessedNotifyTask(this));
    }

    private synchronized void refreshWithCallback(final Map<String, Object> attributes,
                                                  final Map<String, Object> deviceAttributes,
                                                  final Runnable callback) {
        // The non-short-circuit | makes both scopes update every time. newUser is true if either
        // update reports a change, for example false | true gives true.
        final boolean newUser = attributeStore.update(AttributeScope.PUBLIC, attributes) | attributeStore.update(AttributeScope.PRIVATE, deviceAttributes);
        // The batch is captured before processing so that applyRefreshResult can compare its
        // sequence number with the recorder's later value.
        final EventBatch taskCache = metricsRecorder.currentBatch();
        // RefreshCallback carries newUser, the captured batch and the follow-up callback back into
        // this manager once processing finishes.
        experimentController.processPendingEvent(taskCache, forcedIds, buildState(),
                new RefreshCallback(this, newUser, taskCache,
                        callback)
        );
    }

    /**
     * Records the new snapshot when one exists. After an attribute change it re-tracks the config
     * for all enrolled ids, each with its enrollment entry.
     */
    synchronized void applyRefreshResult(final boolean newUser, final EventBatch taskCache) {
        Logger.info(TAG, STRINGS[60]);
        final StateSnapshot storage = getSnapshot();
        if (storage != null) {
            historyStore.recordSnapshot(storage);
        }

        if (newUser) {
            final List<EnrollmentEntry> entries = new LinkedList<>();
            for (final long experimentId : getEnrolledIds()) {
                entries.add(buildEnrollment(experimentId));
            }
            eventLogger.trackConfig(getEnrolledIds(), entries);
        }

        // Flushes when the captured batch is newer than the recorder's sequence or events are
        // waiting. For example, a batch at 5 and a recorder at 4 gives 5 > 4, so it flushes.
        if (taskCache.getSequenceNumber() > metricsRecorder.getSequenceNumber() || eventLogger.hasPending()) {
            eventPersister.flush();
        }
    }

    /**
     * The synchronous path passes the always flag to storeEvent. enrollUser calls recordEvent,
     * which takes no such flag.
     */
    synchronized void enrollUserSynced(final ExperimentConfig serverResponse, final String service,
                                       final String revision, final boolean always) {
        if (shutdown) {
            return;
        }
        experimentController.storeEvent(serverResponse, service, revision, always, metricsRecorder.currentBatch(), forcedIds, buildState());
    }

    void enrollUserAsync(final ExperimentConfig serverResponse, final String service,
                         final String revision, final boolean always) {
        // Posts an EnrollTask on the callback queue and returns at once, so the store happens
        // later on that pool.
        taskQueue.post(new EnrollTask(this, serverResponse, service, revision, always));
    }

    public synchronized void enrollUser(final ExperimentConfig serverResponse, final String service,
                                        final String revision) {
        if (shutdown) {
            return;
        }
        experimentController.recordEvent(serverResponse, service, revision, metricsRecorder.currentBatch(), forcedIds, buildState());
    }

    public synchronized void applyUserData(final ExperimentConfig serverResponse) {
        if (shutdown) {
            return;
        }
        experimentController.commitRevision(serverResponse);
    }

    public synchronized void reset() {
        if (shutdown) {
            return;
        }
        experimentController.revertToDefault();
    }

    synchronized void processRefreshResult(final boolean usingLocalState, final EventBatch taskCache) {
        // A new configuration resets activation tracking, so each experiment is counted again the
        // first time it is activated under it.
        activatedIds.clear();
        final List<EnrollmentEntry> entries = new LinkedList<>();
        for (final long experimentId : getEnrolledIds()) {
            entries.add(buildEnrollment(experimentId));
        }

        // Local-state results are sent with version -1. Otherwise the version is the current
        // config's priority.
        if (usingLocalState) {
            eventLogger.sendBatch(-1, getEnrolledIds(), entries);
        } else {
            final int version = getConfigState().getContent().getPriority();
            eventLogger.sendBatch(version, getEnrolledIds(), entries);
        }
        historyStore.recordSnapshot(getSnapshot());
        // Applies the values and cached values captured in the batch at the time the refresh was
        // requested.
        metricsRecorder.apply(taskCache.getValues(), taskCache.getCachedValues());
        Map<String, Object> participantKeys;
        // A failing participant provider is logged and treated as an empty attribute map, so the
        // refresh still completes.
        try {
            participantKeys = participantProvider.getAttributes();
        } catch (RuntimeException exception) {
            Logger.warn(TAG, STRINGS[61], exception);
            participantKeys = new HashMap<>();
        }
        // The config is re-tracked only when the participant attributes actually changed.
        if (attributeStore.update(AttributeScope.PARTICIPANT, participantKeys)) {
            eventLogger.trackConfig(getEnrolledIds(), entries);
        }
        // Marks pending data, then queues a state save and a sync on the worker pool. Both run
        // after this method returns.
        eventPersister.markDirty();
        scheduleSave();
        scheduleSync();
    }

    final synchronized void scheduleSave() {
        // Only submits the task. The save runs later on a worker thread and itself returns early
        // after shutdown.
        ThreadPools.worker.submit(new SaveUserStateTask(this));
    }

    final synchronized void scheduleSync() {
        ThreadPools.worker.submit(new SyncTask(this));
    }

    /**
     * Captures every input the controller evaluates against. With no current config, the priority
     * falls back to 0.
     */
    synchronized final ConfigSnapshot buildState() {
        return new ConfigSnapshot(
                participantProvider,
                getCustomAttributes(),
                getDeviceAttributes(),
                getSettings(),
                getSessionData(),
                getGroups(), this.deviceInfo.getSnapshot(), getConfigState() == null ? 0 : getConfigState().getContent().getPriority());
    }

    /**
     * Adding an id that is already forced leaves the set unchanged, but the refresh and save still
     * run.
     */
    public synchronized void forceEnroll(Long experimentId) {
        if (shutdown) {
            return;
        }
        forcedIds.add(experimentId);
        // Refreshes with empty maps, so the re-evaluation picks up the new forced set without
        // supplying attributes. The save follows the refresh.
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedIds();
    }

    public synchronized void removeForcedId(Long experimentId) {
        if (shutdown) {
            return;
        }
        forcedIds.remove(experimentId);
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedIds();
    }

    public synchronized void clearForced() {
        if (shutdown) {
            return;
        }
        forcedIds.clear();
        refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        saveForcedIds();
    }

    public synchronized void addListener(ExperimentListener listener) {
        listeners.add(listener);
    }

    public synchronized void addTrackingListener(TrackingListener listener) {
        trackingListeners.add(listener);
    }

    public synchronized void saveForcedIds() {
        if (shutdown) {
            return;
        }
        // Persisting needs an existing stored event. Without one, the change is logged and stays
        // only in memory.
        final EventRecord current = stateStore.getEvent();
        if (current == null) {
            Logger.warn(TAG, STRINGS[51]);
            return;
        }

        // Stores a copy of the current event with the forced set substituted.
        stateStore.setEvent(current.withForcedIds(forcedIds));
    }

    public synchronized void saveUserState() {
        if (shutdown) {
            return;
        }
        EventRecord current = stateStore.getEvent();
        if (current == null) {
            Logger.warn(TAG, STRINGS[42]);
            return;
        }
        // Stores the current event with a fresh timestamp from the clock.
        stateStore.setEvent(current.withUserState(clock.currentTime()));
    }

    /**
     * Returns null when no event has been stored yet.
     */
    public synchronized Long getUserId() {
        EventRecord current = stateStore.getEvent();
        if (current != null) {
            return current.getUserId();
        } else {
            return null;
        }
    }

    void adjustPendingCount(final Integer delta) {
        Logger.verbose(TAG, STRINGS[16] + delta);

        // Calls from other threads are handed over to the executor's thread.
        if (!sdkConfig.getExecutor().isCurrentThread()) {
            reporter.invoke(STRINGS[17], delta);
            return;
        }
        // Only an exact return to zero triggers a flush. For example, +1, +1, -1, -1 flushes once,
        // after the last call.
        pendingCount += delta;
        Logger.verbose(TAG, STRINGS[15] + pendingCount);
        if (pendingCount == 0) {
            // maybeFlush touches controller state shared with synchronized callers, so it runs
            // under the monitor even though the counter does not.
            synchronized (this) {
                experimentController.maybeFlush();
            }
        }
    }

    public void attachDataSource(DataSource dataSource) {
        dataSource.setListener(new DataSourceListener(this));
    }

    public void logStates(List<StateEntry> events) {
        if (shutdown) {
            return;
        }
        eventLogger.trackState(events);
    }

    public void removeStates(List<StateEntry> events) {
        if (shutdown) {
            return;
        }
        eventLogger.ignoreStates(events);
    }

    /**
     * Lookup order is test variables first, then flag variables. The result is null when there is
     * no snapshot or the key is in neither.
     */
    public ExperimentValue getVariable(String key) {
        if (shutdown) {
            return null;
        }
        Long enrolledId = null;
        final ExperimentValue variable;
        try {
            // The experiment id is captured under the lock so that the finally block can notify
            // participation after the lock is released.
            synchronized (this) {
                final StateSnapshot context = getSnapshot();
                if (context == null) {
                    return null;
                }
                enrolledId = context.getExperimentIds().get(key);
                final ExperimentValue testVariable = context.getVariables().get(key);
                if (testVariable == null) {
                    final ExperimentValue flagVariable = context.getFlagVariables().get(key);

                    if (flagVariable != null) {
                        // The two log messages only tell FlagVariable instances apart from other
                        // flag values; both are returned the same way.
                        if (flagVariable instanceof FlagVariable) {
                            Logger.info(TAG, STRINGS[44] + KeyUtils.describeKey(key) + STRINGS[46]);
                        } else {
                            Logger.info(TAG, STRINGS[43] + KeyUtils.describeKey(key) + STRINGS[45]);
                        }
                    }

                    return flagVariable;
                }
                variable = testVariable;
            }

            return variable;
        } finally {
            // The finally block runs after every return, including the flag-variable path, so any
            // key mapped to an experiment id reports participation.
            if (enrolledId != null) {
                notifyParticipated(enrolledId);
            }
        }
    }

    private void notifyParticipated(long id) {
        // Runs on the caller's thread, often without the monitor held. An exception from a
        // listener propagates to the caller.
        for (TrackingListener listener : trackingListeners) {
            listener.onParticipated(id);
        }
    }

    private void notifyTrack(String event, EventProperties eventProperties, Map<String, Object> properties) {
        for (TrackingListener listener : trackingListeners) {
            listener.onEvent(event, eventProperties, properties);
        }
    }

    private synchronized void notifyExperimentRun(Long experimentId, boolean firstView) {
        final StateSnapshot record = getSnapshot();
        if (record == null) {
            return;
        }

        final StateContent content = record.getEvent().getContent();
        // Only configurations of ExperimentConfig type can notify. The external export fires only
        // on the first view.
        if (content instanceof ExperimentConfig) {
            final ExperimentRecord experiment = ((ExperimentConfig) content).findVariant(experimentId);
            if (firstView) {
                notifyExternalSdk(experiment);
            }
            if (runListener != null && experiment != null) {
                // The run listener is posted to the callback queue, so it runs later on the
                // callback pool and not under this monitor.
                taskQueue.post(new RunNotifyTask(this, experiment, firstView));
            }
        }
    }

    void invokeRunListener(final ExperimentRecord experiment, boolean firstView) {
        Apptimize.OnExperimentRunListener runListener;
        // The listener reference is copied under the lock and invoked outside it, so the listener
        // can call back into this manager without holding the monitor.
        synchronized (this) {
            runListener = this.runListener;
        }
        if (runListener != null) {
            runListener.onExperimentRun(experiment.getExperimentName(), experiment.getVariantName(), firstView);
        }
    }

    public synchronized void activateByName(String key) {
        if (shutdown) {
            return;
        }
        final StateSnapshot record = getSnapshot();
        if (record == null) {
            return;
        }
        // Activation needs the key to map to an experiment id and to be a test variable. Flag-only
        // keys are ignored.
        final Long experimentId = record.getExperimentIds().get(key);

        if (experimentId == null) {
            return;
        }
        if (!record.getVariables().containsKey(key)) {
            return;
        }
        // View marking and run notification happen on every activation. The participation,
        // tracking and variant bookkeeping below happen once per refresh cycle.
        final boolean firstView = historyStore.markViewed(experimentId, getExperimentRecord(experimentId).getPhase());
        notifyExperimentRun(experimentId, firstView);

        if (activatedIds.add(experimentId)) {
            metricsRecorder.recordParticipation(experimentId);
            eventLogger.trackAction(buildEnrollment(experimentId));
            updateVariantIds(experimentId);
            eventPersister.markDirty();
        }
    }

    /**
     * Returns null when there is no current event or its content is not an ExperimentConfig.
     */
    private ExperimentRecord getExperimentRecord(final long experimentId) {
        final EventRecord snapshot = experimentController.getCurrentEvent();
        if (snapshot == null) {
            return null;
        }
        final StateContent content = snapshot.getContent();
        if (!(content instanceof ExperimentConfig)) {
            return null;
        }
        return ((ExperimentConfig) content).findVariant(experimentId);
    }

    private EnrollmentEntry buildEnrollment(final long experimentId) {
        final ExperimentRecord variant = getExperimentRecord(experimentId);
        // Packs the variant id, cycle and phase of the experiment's current variant.
        return new EnrollmentEntry(variant.getVariantId(), variant.getCycle(), variant.getPhase());
    }

    private void updateVariantIds(final long experimentId) {
        final ExperimentRecord experiment = getExperimentRecord(experimentId);

        // A phase of -1 skips the variant bookkeeping entirely.
        if (experiment.getPhase() != -1) {
            // Two keys are built by joining an id with the cycle as text: the first uses the id
            // passed in, the second the record's own experiment id.
            final String testKey = "" + experimentId + "" + experiment.getCycle();
            final String variantKey = "" + experiment.getExperimentId() + "" + experiment.getCycle();

            // Both keys are written, each with the phase, whenever either is missing. Once both
            // exist, repeat calls only log.
            if (attributeStore.get(AttributeScope.VARIANT, testKey) == null ||
                    attributeStore.get(AttributeScope.VARIANT, variantKey) == null) {
                Logger.verbose(TAG, STRINGS[48] + testKey + STRINGS[47] + variantKey + STRINGS[50] + String.valueOf(experiment.getPhase()));

                // Writing to VARIANT scope goes through setAttributes, which does not trigger a
                // refresh for that scope.
                setAttribute(AttributeScope.VARIANT, testKey, new Integer(experiment.getPhase()));
                setAttribute(AttributeScope.VARIANT, variantKey, new Integer(experiment.getPhase()));
            } else {
                Logger.verbose(TAG, STRINGS[49]);
            }
        }
    }

    public void enrollExperiment(long experimentId) {
        if (shutdown) {
            DebugLog.log(STRINGS[13] + experimentId);
            return;
        }

        DebugLog.log(STRINGS[11] + experimentId);
        synchronized (this) {
            // The id is reserved in its own lock section. A repeat only re-notifies, with
            // firstView false, and only if the id is still enrolled.
            if (!activatedIds.add(experimentId)) {
                DebugLog.log(STRINGS[10], Long.valueOf(experimentId));
                if (getEnrolledIds().contains(experimentId)) {
                    DebugLog.log(STRINGS[14], Long.valueOf(experimentId));
                    notifyExperimentRun(Long.valueOf(experimentId), false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                // Participation is recorded even for an id that is not currently enrolled. That id
                // then stays in activatedIds until the next refresh result.
                metricsRecorder.recordParticipation(experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    DebugLog.log(STRINGS[12], Long.valueOf(experimentId));

                    eventLogger.trackAction(buildEnrollment(experimentId));

                    final boolean firstView = historyStore.markViewed(experimentId, getExperimentRecord(experimentId).getPhase());
                    notifyExperimentRun(Long.valueOf(experimentId), firstView);

                    updateVariantIds(experimentId);
                }
                eventPersister.markDirty();
            }
        } finally {
            // Participation listeners are notified outside the lock, even when the bookkeeping
            // above throws.
            notifyParticipated(experimentId);
        }
    }

    public void recordMetric(final String customEventName, final double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            metricsRecorder.recordValue(customEventName, value);

            final Map<String, Object> properties = new HashMap<>();
            // The measured value is passed along to both the event log and the tracking listeners
            // under a fixed property key.
            properties.put(STRINGS[2], value);
            eventLogger.track(customEventName, EventProperties.CUSTOM, properties);

            notifyTrack(customEventName, EventProperties.CUSTOM, properties);

            eventPersister.markDirty();
        }
    }

    public void incrementMetric(final String customEventName) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Counts as one unit, with no properties attached to the logged event.
            metricsRecorder.recordValue(customEventName, 1.0);

            final Map<String, Object> properties = new HashMap<>();
            eventLogger.track(customEventName, EventProperties.CUSTOM, properties);

            notifyTrack(customEventName, EventProperties.CUSTOM, properties);

            eventPersister.markDirty();
        }
    }

    public void logEvent(String customEventName, EventProperties eventProperties, Map<String, Object> properties) {
        if (shutdown) {
            return;
        }
        // A null name is rejected only after the shutdown check, so a shut-down manager ignores it
        // silently.
        if (customEventName == null) {
            throw new NullPointerException(STRINGS[41]);
        }
        // Listeners hear the event before the lock is taken and before it is recorded.
        notifyTrack(customEventName, eventProperties, properties);

        synchronized (this) {
            // System and internal events are logged but never counted as metrics. Other events are
            // counted under their prefix plus the name built by buildEventName.
            if (eventProperties != EventProperties.SYSTEM && eventProperties != EventProperties.INTERNAL) {
                final String eventKey = buildEventName(customEventName, eventProperties, properties);

                metricsRecorder.recordValue(eventProperties.getV3Prefix() + eventKey, 1.0);
            }
            eventLogger.track(customEventName, eventProperties, properties);
            eventPersister.markDirty();
        }
    }

    private static String buildEventName(String customEventName, EventProperties eventProperties, Map<String, Object> properties) {

        // Only keyed and grouped events get a composite name. Every other kind keeps the custom
        // name unchanged.
        if (eventProperties != EventProperties.KEYED
                && eventProperties != EventProperties.GROUPED) {
            return customEventName;
        }

        // The name is built from up to three property values: a leading part, a middle part picked
        // by matching one property against two fixed values, and a trailing part.
        String compositeName = "";
        if (properties.containsKey(STRINGS[33])) {
            compositeName += properties.get(STRINGS[31]);
        }
        if ((STRINGS[29]).equals(properties.get(STRINGS[36]))) {
            if (properties.containsKey(STRINGS[35])) {
                // A separator is inserted only when something precedes the next part, so parts
                // never start with one.
                if (compositeName.length() > 0) {
                    compositeName += STRINGS[25];
                }
                compositeName += properties.get(STRINGS[38]);
            }
        } else if ((STRINGS[39]).equals(properties.get(STRINGS[28]))) {
            if (properties.containsKey(STRINGS[26])) {
                if (compositeName.length() > 0) {
                    compositeName += STRINGS[37];
                }
                compositeName += properties.get(STRINGS[40]);
            }
        }
        // The trailing part uses one separator when earlier parts exist, and is appended bare
        // otherwise.
        if (properties.containsKey(STRINGS[27])) {
            if (compositeName.length() > 0) {
                compositeName = compositeName + STRINGS[34] + properties.get(STRINGS[32]) + "";
            } else {
                compositeName += properties.get(STRINGS[30]);
            }
        }

        return compositeName;
    }

    public void logProperties(final String customEventName, final Map<String, Object> properties) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            // Property logging goes only to the event logger. Nothing is counted as a metric and
            // listeners are not notified.
            eventLogger.trackEvent(customEventName, properties);
            eventPersister.markDirty();
        }
    }

    public void logCountEvent(final String eventName) {
        if (shutdown) {
            return;
        }

        final Map<String, Object> properties = new HashMap<>();

        // Listeners are notified before the lock is taken. The recording then matches
        // incrementMetric.
        notifyTrack(eventName, EventProperties.CUSTOM, properties);

        synchronized (this) {
            metricsRecorder.recordValue(eventName, 1.0);
            eventLogger.track(eventName, EventProperties.CUSTOM, properties);
            eventPersister.markDirty();
        }
    }

    public void recordMetricSum(final String eventName, final double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            // Added to a running sum through recordSum, unlike recordMetric, which records the
            // value with recordValue.
            metricsRecorder.recordSum(eventName, value);

            final Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[3], value);

            eventLogger.track(eventName, EventProperties.CUSTOM, properties);

            notifyTrack(eventName, EventProperties.CUSTOM, properties);

            eventPersister.markDirty();
        }
    }


    public void uploadData() {
        if (shutdown) {
            return;
        }

        final EventRecord record;

        final EventBatch results;
        final Map<String, Map<String, Object>> filters;
        final Map<String, Object> privateFilters;
        final long nextSeqNum;
        final List<JSONObject> events;
        final List<ExperimentRecord> variants;

        // Everything the upload needs is copied under the lock. The network call below then runs
        // without blocking other synchronized calls.
        synchronized (this) {
            record = experimentController.getCurrentEvent();
            if (record == null) {
                Logger.error(TAG, STRINGS[1]);
                return;
            }
            results = metricsRecorder.currentBatch();
            filters = attributeStore.getAll();
            privateFilters = attributeStore.getCustomAttributes();
            nextSeqNum = metricsRecorder.getSequenceNumber();
            events = eventLogger.getPendingEvents();

            variants = record.getContent().getVariants();
            // An upload needs at least one variant in the current config, otherwise it is logged
            // and skipped.
            if (variants == null || variants.size() == 0) {
                Logger.error(TAG, STRINGS[0]);
                return;
            }
        }

        // getSnapshot takes the lock itself, briefly, after the copy section above has released
        // it.
        HttpURLConnection response = eventPersister.upload(variants, record,
                results, filters, privateFilters, nextSeqNum, events, getSnapshot());
        // A null connection leaves the batch and events untouched, so the next upload resends
        // them.
        if (response != null) {
            metricsRecorder.markUploaded(results);
            eventLogger.handleUpload(events, response);
        }
    }

    public synchronized void shutdownManager() {
        // The flag is set before the collaborators stop, so guarded methods return early from this
        // point on. Nothing in this class clears it.
        shutdown = true;
        eventLogger.stop();
        metricsRecorder.shutdown();
        eventPersister.shutdown();
    }

    public synchronized List<ActiveExperiment> getActiveExperiments() {
        if (shutdown) {
            // After shutdown, or with no snapshot, callers get a fresh empty list instead of null.
            return new ArrayList<>();
        }

        final StateSnapshot state = experimentController.getSnapshot();
        return (state == null)
                ? new ArrayList<ActiveExperiment>()
                : state.getActiveExperiments();
    }

    public synchronized EventRecord getConfigState() {
        return experimentController.getCurrentEvent();
    }

    public synchronized void setUserAttribute(String attributeKey, Object attributeValue) {
        setAttribute(AttributeScope.PUBLIC, attributeKey, attributeValue);

    }

    public synchronized void setAttribute(final AttributeScope scope, final String attributeKey, Object attributeValue) {
        // The single key and value are wrapped in an AttributeTask and passed as the map for
        // setAttributes.
        setAttributes(scope, new AttributeTask(this, attributeKey, attributeValue));
    }

    public synchronized void setAttributes(final AttributeScope scope, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        // A refresh happens only when the store reports a change, the scope is not VARIANT and the
        // current content is an ExperimentConfig.
        if (attributeStore.update(scope, attributes)) {
            final EventRecord snapshot = experimentController.getCurrentEvent();
            if (!(scope == AttributeScope.VARIANT) && snapshot != null) {
                final StateContent state = snapshot.getContent();

                if (state instanceof ExperimentConfig) {
                    refreshWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new RefreshUserTask(this));
                }
            }
        }
    }

    public synchronized void clearAttributes(final AttributeScope scope) {
        if (shutdown) {
            return;
        }

        // Unlike setAttributes, clearing always refreshes when a config is present. It does not
        // check for a change and does not exclude VARIANT.
        attributeStore.clear(scope);
        final EventRecord current = experimentController.getCurrentEvent();

        if (current == null) {
            return;
        }

        final StateContent state = current.getContent();

        if (state instanceof ExperimentConfig) {
            refreshWithCallback(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new ClearTask(this));
        }
    }

    private synchronized void buildReflection() {
        try {
            // A missing class is normal and logged at debug level. Missing methods are logged as
            // errors. Either case leaves notifyExternalSdk inert.
            final Class<?> clazz = Class.forName(STRINGS[58]);
            trackMethod = clazz.getDeclaredMethod(STRINGS[54],
                    String.class, Map.class);

            setTestsMethod = clazz.getDeclaredMethod(STRINGS[55],
                    String.class, String[].class);

            Logger.debug(TAG, STRINGS[57]);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, STRINGS[56]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[59]);
        }
    }

    public synchronized void notifyExternalSdk(final ExperimentRecord experiment) {
        try {
            if (trackMethod != null && setTestsMethod != null && thirdPartyExportEnabled) {
                final String category = STRINGS[6];
                final String exp = experiment.getExperimentName();
                final String var = experiment.getVariantName();
                final Map<String, String> params = new HashMap<>();
                params.put(STRINGS[8], experiment.getExperimentName());
                params.put(STRINGS[9], experiment.getVariantName());
                params.put(STRINGS[7], exp + "" + var);
                // The receiver is null, so both reflected methods are invoked as static methods.
                trackMethod.invoke(null, category, params);
                final Map<String, ApptimizeTestInfo> testInfo = getExperimentInfos();
                final ArrayList<String> participatedTests = new ArrayList<>();
                // The second call sends every enrolled test the user has participated in, each as
                // test name joined with variant name.
                for (final String testName : testInfo.keySet()) {
                    final ApptimizeTestInfo value = testInfo.get(testName);
                    if (value.userHasParticipated()) {
                        participatedTests.add(value.getTestName() + "" + value.getEnrolledVariantName());
                    }
                }
                setTestsMethod.invoke(null, category, participatedTests.toArray(new String[participatedTests.size()]));
            }
        } catch (final IllegalAccessException e) {
            Logger.error(TAG, STRINGS[4]);

        } catch (final InvocationTargetException e) {
            Logger.error(TAG, STRINGS[5]);
        }
    }


    public synchronized Map<String, ApptimizeTestInfo> getExperimentInfos() {
        final Map<String, ApptimizeTestInfo> testInfo = new HashMap<>();

        final EventRecord snapshot = experimentController.getCurrentEvent();
        if (snapshot == null) {
            return Collections.unmodifiableMap(testInfo);
        }

        final StateContent state = snapshot.getContent();
        if (!(state instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(testInfo);
        }

        final ExperimentConfig response = (ExperimentConfig) state;

        // Applied times are stored per experiment id and turned into Dates. Missing entries and
        // missing timestamps become null.
        final Map<Long, Long> experimentAppliedDates = historyStore.getAppliedDates();
        for (final long experimentId : getEnrolledIds()) {
            final ExperimentRecord exp = response.findVariant(experimentId);

            // An enrolled id with no variant in the config is logged and left out of the result.
            if (exp == null) {
                Logger.error(TAG, STRINGS[53] + experimentId + STRINGS[52]);
                continue;
            }

            Date appliedDate = null;
            if (experimentAppliedDates.containsKey(experimentId)) {
                appliedDate = new Date(experimentAppliedDates.get(experimentId));
            }

            Date recordDate = null;
            if (exp.getTimestamp() != null) {
                recordDate = new Date(exp.getTimestamp());
            }

            // Same key format as the first key in updateVariantIds. If nothing was stored under
            // it, the reporting value defaults to 0.
            final String participationKey = "" + experimentId + "" + exp.getCycle();
            Integer reportingVal = (Integer) attributeStore.get(AttributeScope.VARIANT, participationKey);
            if (reportingVal == null) {
                reportingVal = 0;
            }

            final ApptimizeTestInfo info = new ApptimizeTestInfo(
                    exp.getExperimentName(),
                    exp.getExperimentId(),
                    exp.getVariantName(),
                    experimentId,
                    recordDate,
                    appliedDate,
                    historyStore.getViewInfo(experimentId),
                    exp.getCycle(),
                    exp.getPhase(),
                    reportingVal);

            // Keyed by experiment name, so a later enrolled id whose experiment has the same name
            // replaces the earlier entry.
            testInfo.put(exp.getExperimentName(), info);

        }

        return Collections.unmodifiableMap(testInfo);
    }


    public synchronized Map<Long, Map<String, Object>> getAllVariantData() {
        final Map<Long, Map<String, Object>> variantInfo = new HashMap<>();

        final EventRecord snapshot = experimentController.getCurrentEvent();
        if (snapshot == null) {
            return Collections.unmodifiableMap(variantInfo);
        }

        final StateContent state = snapshot.getContent();
        if (!(state instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(variantInfo);
        }

        final ExperimentConfig response = (ExperimentConfig) state;

        // Covers every variant in the config, not only enrolled ones. Both the outer map and each
        // inner map are read-only.
        for (final ExperimentRecord record : response.getVariants()) {
            final Map<String, Object> recordInfo = new HashMap<>();

            recordInfo.put(STRINGS[19], record.getVariantId());
            recordInfo.put(STRINGS[20], record.getVariantName());
            recordInfo.put(STRINGS[21], record.getExperimentId());
            recordInfo.put(STRINGS[18], record.getExperimentName());

            variantInfo.put(record.getVariantId(), Collections.unmodifiableMap(recordInfo));
        }

        return Collections.unmodifiableMap(variantInfo);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDelegate(Object delegate) {
        // Delegates of any other type are ignored without error.
        if (delegate instanceof Apptimize.OnExperimentRunListener) {
            setRunListener((Apptimize.OnExperimentRunListener) delegate);
        }
    }

    public void logEvent(EventType type, String key, String value) {
        final Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        // Logged as INTERNAL, so it reaches the event log and listeners but is never counted as a
        // metric.
        logEvent(type.name(), EventProperties.INTERNAL, properties);
    }

    public synchronized void setRunListener(Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // Not synchronized, since the copy-on-write list handles concurrent changes.
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledIds() {
        return experimentController.getSnapshotIds();
    }

    public synchronized AttributeLookup getParticipantProvider() {
        return participantProvider;
    }

    public synchronized StateSnapshot getSnapshot() {
        return experimentController.getSnapshot();
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        // Wrapped read-only. getDeviceAttributes below returns the store's map without wrapping.
        return Collections.unmodifiableMap(attributeStore.getCustomAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeStore.getDeviceAttributes();
    }

    public synchronized Map<String,Object> getAttributesFor(AttributeType scope) {
        return attributeStore.getByType(scope);
    }

    public synchronized Map<String,Object> getAttributesOf(AttributeScope scope) {
        return attributeStore.get(scope);
    }

    public synchronized Map<String, Boolean> getSettings() {
        return Collections.unmodifiableMap(settingsStore.getToggles());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(groupStore.getGroups());
    }

    public synchronized List<Map<String, Object>> getSessionData() {
        return Collections.unmodifiableList(dataProvider.getSessionData());
    }
}
