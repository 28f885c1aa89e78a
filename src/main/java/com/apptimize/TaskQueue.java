/*
 * Hands each posted runnable straight to the executor given at construction; any queuing or
 * ordering comes from that executor.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs posted runnables on its executor, in the order they were posted
 * when the executor is single-threaded.
 */
class TaskQueue {
   private final Executor executor;

   TaskQueue(Executor executor) {
      this.executor = executor;
   }

   /**
    * Returns once the executor accepts the task, without waiting for it to run.
    */
   void post(Runnable runnable) {
      executor.execute(runnable);
   }
}
