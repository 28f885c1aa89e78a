/*
 * Starts a dedicated thread that prepares an Android Looper and runs its message loop, and hands
 * that looper to callers through create(). create() starts the thread and blocks on a latch until
 * run() has stored the looper, so getLooper() normally returns a ready looper once create returns.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Thread that creates a looper and lives for the duration that the looper is
 * valid.
 */
public class LooperThread extends Thread {
	private static final String startedMessage = decode("");
	private static final String threadName = decode("");
	private static final String logTag = LooperThread.class.getSimpleName();

	private final CountDownLatch startLatch = new CountDownLatch(1);
	private Looper looper;

	public static LooperThread create() {
		LooperThread looperThread = new LooperThread();
		looperThread.startAndAwait();
		return looperThread;
	}

	private LooperThread() {
		super(threadName);
	}

	public Looper getLooper() {
		return looper;
	}

	private void startAndAwait() {
		start();
		try {
			// If the wait is interrupted, the interrupt is swallowed, and the looper may still be
			// null when it is logged and when getLooper is called.
			startLatch.await();
		} catch (InterruptedException e) {
			// pass
		}
		Logger.debug(logTag, startedMessage + looper);
	}

	@Override
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		// The latch is released after the looper is stored and before loop(), which blocks for the
		// rest of the thread's life.
		startLatch.countDown();
		Looper.loop();
	}

	// XOR-decodes an embedded string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
