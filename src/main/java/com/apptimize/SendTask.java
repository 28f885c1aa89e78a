/*
 * Captures a queue, an event and its send mode when the event is enqueued, then on run calls the
 * queue's sender with the SEND operation and those same values.
 */
package com.apptimize;

/**
 * Hands one enqueued event to {@link EventQueue}'s send on the SDK executor.
 */
final class SendTask implements Runnable {
   private final EventQueue queue;
   private final Event<?, ?> event;
   private final SendMode sendMode;

   SendTask(EventQueue queue, Event<?, ?> event, SendMode sendMode) {
      this.queue = queue;
      this.event = event;
      this.sendMode = sendMode;
   }

   @Override
   public void run() {
      queue.sender.invoke(EventQueue.SEND, event, sendMode);
   }
}
