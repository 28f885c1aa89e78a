/*
 * Calls each processed listener registered with the session manager, in list order.
 */
package com.apptimize;

/**
 * Runs when the {@link SessionManager}'s first refresh is done: tells the processed listeners.
 */
final class ProcessedNotifyTask implements Runnable {
   private final SessionManager manager;

   ProcessedNotifyTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
         // An exception from one listener ends the loop, so the later listeners are not called.
         listener.onExperimentsProcessed();
      }
   }
}
