/*
 * Wraps one task and a scheduler and keeps at most one not-yet-started run. Both methods are
 * synchronized, so calls from different threads never leave two runs pending.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A re-armable one-shot timer: {@link #schedule(long)} runs the task once after the delay, replacing a run that
 * is still pending. Made by {@link UserState#createDelayedTask}.
 */
final class DelayedTask {
   private final ScheduledExecutorService scheduler;
   private final Runnable task;
   private ScheduledFuture<?> pending;

   DelayedTask(ScheduledExecutorService scheduler, Runnable task) {
      this.scheduler = scheduler;
      this.task = task;
   }

   /**
    * Runs the task once, {@code delayMillis} milliseconds from now.
    */
   synchronized void schedule(long delayMillis) {
      if (pending != null) {
         // cancel(false) lets a run that has already started finish and drops only a run that has
         // not started. For example, schedule(900000) followed by schedule(0) leaves just the
         // immediate run.
         pending.cancel(false);
      }
      pending = scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
   }

   /**
    * Drops the pending run, if any.
    */
   synchronized void cancel() {
      if (pending != null) {
         pending.cancel(false);
         pending = null;
      }
   }
}
