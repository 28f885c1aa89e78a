package com.apptimize;

/**
 * Runs when the {@link SessionManager}'s first refresh is done: tells the processed listeners.
 */
final class RefreshTask implements Runnable {
   private final SessionManager manager;

   RefreshTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
         listener.onExperimentsProcessed();
      }
   }
}
