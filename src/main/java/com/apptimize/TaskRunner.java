/*
 * Runs a task synchronously on the caller's thread and logs anything it throws, so callers never
 * see its failures.
 */
package com.apptimize;

/**
 * Runs a task in place, logging any failure under the caller's tag instead of letting it escape.
 */
final class TaskRunner {

   private TaskRunner() {
   }

   static void execute(String tag, Runnable task) {
      // Catching Throwable covers Errors too, so nothing thrown by the task propagates.
      try {
         task.run();
      } catch (Throwable t) {
         Logger.error(tag, t.toString(), t);
      }
   }
}
