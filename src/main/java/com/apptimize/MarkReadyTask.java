/*
 * A Runnable that, when run, calls markReady on the queue it was built with.
 */
package com.apptimize;

/**
 * Queued by {@link EventQueue#start()}: when it runs, every task queued before the start has run, and the queue is
 * marked ready.
 */
final class MarkReadyTask implements Runnable {
   private final EventQueue queue;

   MarkReadyTask(EventQueue queue) {
      this.queue = queue;
   }

   @Override
   public void run() {
      queue.markReady();
   }
}
