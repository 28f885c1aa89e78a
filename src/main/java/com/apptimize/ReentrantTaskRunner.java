package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ReentrantTaskRunner implements ServiceProvider {

	private ThreadLocal<Boolean> reentryFlag = new ThreadLocalFlag(this);

	private List<Runnable> pendingTasks = new ArrayList<>();

	private TaskExecutor store;
	private UserState clock;
	private ConfigRegistry executor;

	public static boolean breakOnFirst = false;

	public ReentrantTaskRunner(TaskExecutor store, UserState clock, ConfigRegistry executor) {
		this.store = store;
		this.clock = clock;
		this.executor = executor;
	}

	public TaskExecutor getStore() {
		return store;
	}

	public UserState getClock() {
		return clock;
	}

	public ConfigRegistry getExecutor() {
		return executor;
	}

	/**
	 * Mark the current thread as processing a task; throws if it already is.
	 */
	public void enter() {
		if (reentryFlag.get()) {
			throw new IllegalStateException(reentrantMessage);
		}
		reentryFlag.set(true);
	}

	/**
	 * Mark the current thread as no longer processing a task and run the pending tasks.
	 */
	public void exit() {
		final boolean debugMode = breakOnFirst;

		reentryFlag.set(false);

		for (Runnable task : pendingTasks) {
			task.run();
			if (debugMode)
				break;
		}
		pendingTasks.clear();
	}

	public boolean isInside() {
		return reentryFlag.get();
	}

	/**
	 * Queue a task to run on the next exit().
	 */
	public void post(Runnable task) {
		pendingTasks.add(task);
	}

	private static final String reentrantMessage = decode("");

	// XOR-decodes an embedded string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
