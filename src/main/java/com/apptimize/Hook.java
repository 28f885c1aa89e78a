/*
 * Logs each enqueued event's class name at verbose level under EventQueue's tag, and does nothing
 * else.
 */
package com.apptimize;

/**
 * Sees every event {@link EventQueue} enqueues, before it is handed to the executor.
 */
final class Hook {
   private Hook() {
   }

   static void onEnqueue(Event<?, ?> event) {
      Logger.verbose(EventQueue.class.getSimpleName(), "enqueue " + event.getClass().getSimpleName());
   }
}
