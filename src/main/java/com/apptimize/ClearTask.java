/*
 * Each run calls onExperimentsProcessed on every listener in the manager's processedListeners, in
 * the order the collection iterates them.
 */
package com.apptimize;

/**
 * Runs when the {@link SessionManager} has refreshed after a scope of attributes was cleared: tells the processed
 * listeners.
 */
final class ClearTask implements Runnable {
   private final SessionManager manager;

   ClearTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
         listener.onExperimentsProcessed();
      }
   }
}
