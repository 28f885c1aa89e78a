package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store to keep track of the processed {@link Event} and any metadata
 * necessary to support verification. Also manages buffering and transmission
 * of {@link Event} events to the server.
 */

public class EventQueue {
	// Encoded string constants
	private final static String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("")
	};

	private final static String TAG = EventQueue.class.getSimpleName();

	/** The name {@link #send} is bound under for {@link #sender}. */
	final static String SEND = strings[29];

	private final static long bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	private final ObjectSource dbProvider;
	private final AttributeStore attributeStore;
	private final DataProvider sessionEvents;
	private long baseSequence;
	private Map<String, Object> attributes;
	private long lowWatermark;
	private int queuedCount;
	private long lastEventTime;
	final ReentrantTaskRunner sdk;
	private final EventStore store;
	private volatile boolean stopped = false;
	private boolean paused = false;
	Reporter sender;
	CountDownLatch readyLatch = new CountDownLatch(1);
	private final TaskQueue executor;

    /**
     * {@link EventQueue} constructor
     * @param dbProvider DB reference
     * @param attributeStore the user's attributes, stamped on the events
     * @param sessionEvents keeps the events queued in this session, for targeting
     * @param start registers this queue
     * @param executor runs queued tasks
     */
	public EventQueue(final ObjectSource dbProvider, final AttributeStore attributeStore, final DataProvider sessionEvents, final Registrar start, final ReentrantTaskRunner sdk, EventStore store, TaskQueue executor) {
		this.dbProvider = dbProvider;
		this.attributeStore = attributeStore;
		this.sessionEvents = sessionEvents;
		baseSequence = 0;
		lastEventTime = 0;
		queuedCount = 0;
        this.sdk = sdk;
        this.store = store;
		this.executor = executor;
		// Bind the send method for dispatch on the SDK executor
		try {
			sender = new MethodBinder(this).addMethod(SEND, EventQueue.class.getDeclaredMethod("send", Event.class, SendMode.class)).build(sdk.getExecutor());
		} catch (NoSuchMethodException e) {
			Logger.error(TAG, strings[30], e);
		}
		// Read local state so as to be able to initialize
		final JsonProvider processor = dbProvider.get().openReader();
		try {
			final JSONObject state = processor.toJson();
			final int pendingCount = processor.size();
			processor.markSuccessful();
			if (state != null) {
				baseSequence = BuildConfig.sequenceOf(state);
				lastEventTime = BuildConfig.timeOf(state);
				attributes = Collections.unmodifiableMap(new HashMap<String, Object>(BuildConfig.attributesOf(state)));
				queuedCount = pendingCount;
			}
		} catch (JSONException e) {
			Logger.error(TAG, strings[28], e);
		} finally {
			processor.end();
		}
		lowWatermark = baseSequence;
		start.register(this);
	}

	public synchronized void stop() {
		stopped = true;
		store.shutdown();
	}

	public void start() {
		readyLatch = new CountDownLatch(1);
		executor.post(new MarkReadyTask(this));
	}

	public void markReady() {
		readyLatch.countDown();
	}

	/**
	 * Actual commit to DB on the event queue executor.
	 */
	private synchronized void send(Event<?, ?> event, SendMode sendMode) {
		if (stopped) {
			return;
		}
		
		sdk.getExecutor().verifyThread();
		
		// Now assign the sequence, prior to this event was committed
		assignSequence(event);
		BuildConfig config = event.getConfig();

		final int type = config.getType();
		if (baseSequence < config.sequence) {
			final Map<String,Object> params = new HashMap<String,Object>();
			params.put(strings[27], strings[25]);
			params.put(strings[23], lowWatermark);
			params.put(strings[26], baseSequence);
			params.put(strings[22], queuedCount);
			params.put(strings[20], config.sequence);
			sdk.getStore().report(ErrorCode.SEQUENCE_MISMATCH, params);
			Logger.debug(TAG, strings[21] + params);
		}

		// At the queue limit the event is replaced by a batch covering the queue; beyond it nothing is queued
		if (queuedCount == 1000) {
			if (type != OverflowBuilder.TYPE) {
				config = buildEventBatch(queuedCount);
			}
		} else if (queuedCount > 1000) {
			Logger.warn(TAG, strings[19]);
			return;
		}

		checkAttributes(config);
		store.record(config);

		try {
			sessionEvents.publish(config.toJson());
		} catch (JSONException e) {
			Logger.error(TAG, strings[24], e);
		}

		queuedCount++;
		attributes = config.getAttributes();

		if (sendMode == SendMode.IMMEDIATE) {
			store.flush();
		}
	}

	/**
	 * Enqueue a prepared event for processing on the executor.
	 * @param event prepared event to be enqueued
	 * @param sendMode how the event should be transmitted
	 */
	protected synchronized void enqueue(Event<?, ?> event, SendMode sendMode) {
		// Events of type 14 pause state tracking
		paused = event.getConfig().getType() == FlushBuilder.TYPE;
		Hook.onEnqueue(event);
		executor.post(new SendTask(this, event, sendMode));
	}
	
	private synchronized void checkAttributes(BuildConfig config) {
		sdk.getExecutor().verifyThread();

		// Report when the stored attributes differ from the event's attributes
		if (attributes != null && ! MapComparer.areEqual(config.getAttributes(), attributes) && !config.getName().equals(strings[16]) && config.sequence != 1L) {
			Logger.error(TAG, strings[17]);
		}
	}

	/**
	 * @param name event name
	 * @param eventProperties EventProperties for this event
	 * @param value additional user supplied attributes
	 */
	protected synchronized void track(final String name, final EventProperties eventProperties, final Map<String,Object> value) {
		dispatch(TrackEventBuilder.create().withName(name).withProperties(eventProperties).withAttributes(value), SendMode.IMMEDIATE);
	}

	/**
	 * @param name event name
	 * @param value  additional user supplied attributes
	 */
	protected synchronized void trackEvent(final String name, final Map<String,Object> value) {
		dispatch(TrackBuilder.create().withName(name).withAttributes(value), SendMode.DEFERRED);
	}

	protected synchronized void trackAction(final EnrollmentEntry entry) {
		dispatch(ActionBuilder.create().withId(entry.getId()).withEntry(entry), SendMode.IMMEDIATE);
	}

	protected synchronized void flush() {
		dispatch(FlushBuilder.create(), SendMode.DEFERRED);
	}

	protected synchronized void sync() {
		dispatch(SyncBuilder.create(), SendMode.IMMEDIATE);
	}

	protected synchronized void sendBatch(int size, Set<Long> cohorts, List<EnrollmentEntry> actions) {
		dispatch(ProcessedBuilder.create().withSize(size).withCohorts(cohorts).withEntries(actions), SendMode.IMMEDIATE);
	}

	private synchronized void recordTiming(long eventTime, long eventMono) {
		if (stopped) {
			return;
		}
		ClockJumpBuilder writer = ClockJumpBuilder.create();
		final long previousTime = lastEventTime + 1;

		writer.setTime(eventTime);
		lastEventTime = eventTime;

		writer.setMonotonicTime(eventMono);
		writer.setBootOffset(bootTimeOffset);
		attachMeta(writer);
		writer.setPreviousTime(previousTime).setCurrentTime(eventTime);
		enqueue(writer, SendMode.DEFERRED);
	}


	/**
	 * Create a fresh event batch covering all queued events.
	 * @return an appropriate batch event
	 */
	private synchronized BuildConfig buildEventBatch(int maxCount) {
		sdk.getExecutor().verifyThread();

		OverflowBuilder builder = OverflowBuilder.create();
		stamp(builder);
		assignSequence(builder);
		return builder.setCount(maxCount).getConfig();
	}

	private synchronized BuildConfig processResponse(List<JSONObject> entries, HttpURLConnection response) {
		sdk.getExecutor().verifyThread();

		// Grab the sequence numbers
		long minimumSequence = -1;
		try {
			minimumSequence = BuildConfig.sequenceOf(entries.get(0));
		} catch (JSONException e) {
			Logger.error(TAG, strings[7], e);
		}
		long maximumSequence = -1;
		try {
			maximumSequence = BuildConfig.sequenceOf(entries.get(entries.size() - 1));
		} catch (JSONException e) {
			Logger.error(TAG, strings[8], e);
		}
		
		long headerTime = -1;
		String dateHeader = response.getHeaderField(strings[14]);
		if (dateHeader != null) {
			try {
				headerTime = new SimpleDateFormat(strings[12]).parse(dateHeader).getTime();
			} catch (ParseException e1) {
				Logger.info(TAG, strings[15] + dateHeader, e1);
				if (BuildConfig.runCount != 0) {
					Logger.verbose(TAG, strings[11]);
				}
			}
		} else {
			Logger.verbose(TAG, strings[11]);
		}
		
		final ResponseBuilder builder = ResponseBuilder.create();
		stamp(builder);
		assignSequence(builder);

		final BuildConfig ret = builder.setHeaderTime(headerTime).setMinSequence(minimumSequence).setMaxSequence(maximumSequence).getConfig();

		if (maximumSequence >= ret.sequence) {
			final Map<String,Object> params = new HashMap<String,Object>();
			params.put(strings[5], strings[9]);
			params.put(strings[10], lowWatermark);
			params.put(strings[4], baseSequence);
			params.put(strings[6], queuedCount);
			params.put(strings[3], ret.sequence);
			sdk.getStore().report(ErrorCode.SEQUENCE_MISMATCH, params);
			Logger.debug(TAG, strings[13] + params);
		}
		return ret;
	}

	/**
	 * @param cohorts visitor-cohorts to track
	 * @param enrollments visitor-enrollments to track
	 */
	protected synchronized void trackConfig(Set<Long> cohorts, List<EnrollmentEntry> enrollments) {
		dispatch(ConfigBuilder.create().withCohorts(cohorts).withEntries(enrollments).withMetadata(attributeStore.get(Identity.current())), SendMode.IMMEDIATE);
	}


	/**
	 * State change event.
	 * @param entries states to track
	 */
	protected synchronized void trackState(List<StateEntry> entries) {

		// do not add states to the queue if we're paused
		if (paused) {
			Logger.verbose(TAG, strings[18]);
			if (BuildConfig.runCount == 0) {
				return;
			}
		}

		dispatch(StateBuilder.create().withStates(entries), SendMode.DEFERRED);
	}

	protected synchronized void ignoreStates(final List<StateEntry> entries) {

	}

	/**
	 * Enqueue a prepared event
	 * @param event prepared event for transmission
	 * @param sendMode how the event should be transmitted
	 */
	protected synchronized void dispatch(Event<?, ?> event, SendMode sendMode) {
		if (stopped) {
			return;
		}
		stamp(event);
		enqueue(event, sendMode);
	}

	protected synchronized void dispatchNow(Event<?, ?> event, SendMode sendMode) {
		if (stopped) {
			return;
		}
		stamp(event, event.getTime(), event.getMonotonicTime());
		enqueue(event, sendMode);
	}

	/**
	 * Stamps the event with the current wall and monotonic time.
	 */
	private synchronized void stamp(Event<?, ?> event) {
		stamp(event, System.currentTimeMillis(), SystemClock.elapsedRealtime());
	}

	/**
	 * Stamps the event with the given times and the current metadata.
	 */
	private synchronized void stamp(Event<?, ?> event, long eventTime, long eventMono) {
		adjustTimes(event, eventTime, eventMono);
		attachMeta(event);
	}

	private synchronized void adjustTimes(Event<?, ?> event, long eventTime, long eventMono) {

		// Record a timing event when time moved back by at least a minute
		if (eventTime <= lastEventTime - 60000L) {
			recordTiming(eventTime, eventMono);
		}

		// Keep event times strictly increasing
		event.setOriginalTime(eventTime);
		if (eventTime > lastEventTime) {
			event.setTime(eventTime);
			lastEventTime = eventTime;
			if (BuildConfig.runCount != 0) {
				event.setTime(lastEventTime + 1);
				lastEventTime++;
			}
		} else {
			event.setTime(lastEventTime + 1);
			lastEventTime++;
		}
		event.setMonotonicTime(eventMono);
		event.setBootOffset(bootTimeOffset);
	}

	private synchronized void attachMeta(Event<?, ?> event) {
		event.setMetadata(attributeStore.get(Identity.current()));
	}

	private synchronized void assignSequence(Event<?, ?> event) {
		event.setSequence(baseSequence + 1);
		baseSequence++;
	}

	protected synchronized List<JSONObject> getPendingEvents() {
		sdk.getExecutor().verifyThread();

		store.flush();

		final JsonProvider envelope = dbProvider.get().openReader();
		List<JSONObject> entries = new ArrayList<JSONObject>();
		try {
			entries = envelope.getItems();
			envelope.markSuccessful();
		} finally {
			envelope.end();
		}
		return entries;
	}

	protected synchronized boolean hasPending() {
		if (!sdk.getExecutor().isReady()) {
			return false;
		}
		return countPending() != 0;
	}

	protected synchronized int countPending() {
		sdk.getExecutor().verifyThread();
		final JsonProvider envelope = dbProvider.get().openReader();
		int count = 0;
		try {
			count = envelope.size();
			envelope.markSuccessful();
		} finally {
			envelope.end();
		}
		return count + store.size();
	}

	/**
	 * Removes the uploaded entries from local storage and records the server response.
	 */
	protected synchronized void handleUpload(List<JSONObject> uploadedEntries, final HttpURLConnection response) {

		int runTimes = BuildConfig.runCount;

		// Verify we are running on the expected thread
		sdk.getExecutor().verifyThread();

		final BuildConfig config = processResponse(uploadedEntries, response);
		final Transaction tx = dbProvider.get().openTransaction();
		boolean commit = false;
		try {
		    // Commit locally on a successful transfer to the server
			tx.delete(uploadedEntries);
			final int delta = tx.size() + store.size();
			if (delta + uploadedEntries.size() != queuedCount) {
				Logger.info(TAG, strings[2] + delta + strings[0] + uploadedEntries.size() + strings[1] + queuedCount);
			}
			final boolean addFreshEntry = (delta == 1000 || delta > 1000);

			// Starting a new event window and commit the Event batch entry
			BuildConfig snapshot;
			if (addFreshEntry) {
				snapshot = delta == 1000 ? buildEventBatch(delta) : null;
			} else {
				snapshot = config;
			}

			if (snapshot != null) {
				checkAttributes(snapshot);
				store.record(snapshot);
				attributes = snapshot.getAttributes();
			}
			store.apply(tx);
			tx.markSuccessful();
			commit = true;
		} finally {
			tx.end();

			if (commit) {
				store.onCommitted();
			}
			queuedCount = countPending();
		}

		if(Logger.debugMode) {
			runTimes++;
			BuildConfig.runCount = runTimes;
		}

	}

	// Strings are stored XOR-masked with a five-value rolling key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 14;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 77;
					break;
				case 3:
					mask = 24;
					break;
				default:
					mask = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
