/*
 * Groups time reading and task scheduling for the rest of the SDK. Each UserState creates one
 * scheduler thread, named after the class, that backs every DelayedTask it makes, while newTimer
 * starts a separate Timer thread on each call.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The clock and timer component of the SDK context ({@link ReentrantTaskRunner#getClock()}): the current time,
 * posting work to an executor, and the timers of the dashboard socket and the foreground tracker.
 */
final class UserState {
   /**
    * A single daemon thread, so all delayed tasks from this object run one after another and never
    * keep the process alive.
    */
   private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
         Thread thread = new Thread(runnable, UserState.class.getSimpleName());
         thread.setDaemon(true);
         return thread;
      }
   });

   UserState() {
   }

   /** Milliseconds since the epoch. */
   long currentTime() {
      return System.currentTimeMillis();
   }

   /** Runs the task on the given executor. */
   void post(Executor executor, Runnable task) {
      // The task runs wherever the executor runs it; nothing here waits for it.
      executor.execute(task);
   }

   /** A new timer whose thread never keeps the process alive. */
   Timer newTimer() {
      // Each call starts a new timer thread named UserState.
      return new Timer(UserState.class.getSimpleName(), true);
   }

   /** A timer that runs the task once each time it is scheduled. */
   DelayedTask createDelayedTask(Runnable task) {
      return new DelayedTask(scheduler, task);
   }
}
