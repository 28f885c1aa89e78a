/*
 * Tracks whether the app is in the foreground from the set of started activities and notifies
 * registered listeners of foreground and background changes. Activity starts and stops arrive
 * through the lifecycle callbacks registered in the constructor. The first started activity moves
 * the state to FOREGROUND and notifies listeners, while stopping the last one only marks
 * PENDING_BACKGROUND and schedules the delayed task. dispatchBackground finishes the move to
 * BACKGROUND only if the state is still pending, so an activity that starts within the delay
 * cancels the background transition. State changes happen under the object's lock, and listeners
 * are called after the lock is released.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements ForegroundMonitor {
	private static final String startWarning = decode("");
	private static final String stopWarning = decode("");
	private static final String logTag = ForegroundTracker.class.getSimpleName();

	/**
	 * The copy-on-write list lets addListener run from any thread while a dispatch loop is
	 * iterating. Each listener is wrapped together with the ConfigCache.
	 */
	private List<GuardedForegroundListener> listeners = new CopyOnWriteArrayList<>();
	private AppState state;
	private DelayedTask timer;
	/**
	 * Weak keys let an activity that is garbage collected without a stop call drop out of the set.
	 */
	Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());

	private final ConfigCache scheduler;

	public ForegroundTracker(LifecycleDispatcher lifecycle, ReentrantTaskRunner reentrantTaskRunner, ConfigCache scheduler) {
		final boolean stopAfterFirst = ListenerFlags.stopAfterFirst;
		timer = reentrantTaskRunner.getClock().createDelayedTask(new BackgroundTimeoutTask(this));
		// Starting in BACKGROUND means the first started activity triggers a foreground dispatch.
		state = AppState.BACKGROUND;
		this.scheduler = scheduler;

		if (lifecycle != null) {
			// With a null lifecycle no callbacks are registered, so only direct calls to the
			// activity methods change the state.
			lifecycle.addCallbacks(new ActivityLifecycleTracker(this, null));
		}
		if (Logger.debugEnabled) {
			ListenerFlags.stopAfterFirst = !stopAfterFirst;
		}
	}

	@Override
	public void addListener(ForegroundListener listener) {
		listeners.add(new GuardedForegroundListener(scheduler, listener));
	}

	@Override
	public synchronized boolean isForeground() {
		return state != AppState.BACKGROUND;
	}


	final void dispatchBackground() {
		final boolean stopAfterFirst = ListenerFlags.stopAfterFirst;
		boolean shouldDispatch = false;
		synchronized (this) {
			// Only a pending state moves on. If an activity started during the delay, the state is
			// already FOREGROUND and nothing happens.
			if (state == AppState.PENDING_BACKGROUND) {
				state = AppState.BACKGROUND;
				shouldDispatch = !stopAfterFirst;
			}
		}

		if (shouldDispatch) {
			for (ForegroundListener listener : listeners) {
				listener.onBackground();
				if (stopAfterFirst)
					break;
			}
		}
	}

	synchronized void scheduleBackgroundCheck() {
		// Calling this while already pending or in the background only logs a warning and does not
		// restart the timer.
		if (state == AppState.PENDING_BACKGROUND || state == AppState.BACKGROUND) {
			Logger.warn(logTag, stopWarning);
		} else {
			state = AppState.PENDING_BACKGROUND;
			// Schedules the task created in the constructor with 600 as its delay.
			timer.schedule(600);
		}
	}

	private void dispatchForeground(Activity activity) {
		final boolean stopAfterFirst = ListenerFlags.stopAfterFirst;
		boolean shouldDispatch = false;

		synchronized (this) {
			switch (state) {
				case FOREGROUND:
					Logger.warn(logTag, startWarning);
					if (stopAfterFirst) {
						state = AppState.FOREGROUND;
						shouldDispatch = true;
					}
					break;
				case PENDING_BACKGROUND:
					state = AppState.FOREGROUND;
					if (stopAfterFirst) {
						shouldDispatch = true;
					}
					break;
				case BACKGROUND:
					state = AppState.FOREGROUND;
					shouldDispatch = true;
					break;
				default:
					break;
			}
		}

		if (shouldDispatch) {
			for (ForegroundListener listener : listeners) {
				listener.onForeground(activity);
				if (stopAfterFirst)
					break;
			}
		}
	}

	final void onActivityStarted(Activity activity) {
		boolean wasBackground;
		synchronized (this) {
			wasBackground = startedActivities.isEmpty();
			startedActivities.add(activity);
		}

		// Only the change from an empty set to one activity dispatches. Starting a second activity
		// while another is started changes nothing.
		if (wasBackground) {
			dispatchForeground(activity);
		}
	}

	final void onActivityStopped(Activity activity) {
		boolean nowEmpty;
		synchronized (this) {
			// A stop for an activity never recorded as started is ignored, so an unmatched stop
			// cannot schedule a background check.
			if (!startedActivities.contains(activity)) {
				return;
			}
			startedActivities.remove(activity);
			nowEmpty = startedActivities.isEmpty();
		}

		if (nowEmpty) {
			scheduleBackgroundCheck();
		}
	}

	// XOR-decodes an embedded string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
