/*
 * Stores the task runner and the main handler, and stamps the clock's current time once.
 */
package com.apptimize;

import android.os.Handler;

/**
 * The app session that setup starts: built last in the initialization, it marks when the session began.
 */
final class SessionTracker {
   private final ReentrantTaskRunner taskRunner;
   private final Handler mainHandler;
   private final long startTime;

   SessionTracker(ReentrantTaskRunner taskRunner, Handler mainHandler) {
      this.taskRunner = taskRunner;
      this.mainHandler = mainHandler;
      // Read once, so the start time is the moment of construction.
      this.startTime = taskRunner.getClock().currentTime();
   }
}
