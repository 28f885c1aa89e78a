/*
 * Captures the manager, the new-user flag, the event batch and the caller's callback at
 * construction, so they can be used later on whatever thread runs it.
 */
package com.apptimize;

/**
 * Finishes a {@link SessionManager} refresh once the pending event was processed: applies the refresh result, then
 * runs the caller's callback.
 */
final class RefreshCallback implements Runnable {
   private final SessionManager manager;
   private final boolean newUser;
   private final EventBatch results;
   private final Runnable callback;

   RefreshCallback(SessionManager manager, boolean newUser, EventBatch results, Runnable callback) {
      this.manager = manager;
      this.newUser = newUser;
      this.results = results;
      this.callback = callback;
   }

   @Override
   public void run() {
      // Applied first, so the callback already sees the session updated with newUser and results.
      manager.applyRefreshResult(newUser, results);
      callback.run();
   }
}
