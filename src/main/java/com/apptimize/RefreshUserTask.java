/*
 * Reads the manager's processedListeners when run, not when built, and calls
 * onExperimentsProcessed on each in iteration order without passing any arguments.
 */
package com.apptimize;

/**
 * Runs when the {@link SessionManager} has refreshed after the user's attributes changed: tells the processed
 * listeners.
 */
final class RefreshUserTask implements Runnable {
   private final SessionManager manager;

   RefreshUserTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
         listener.onExperimentsProcessed();
      }
   }
}
