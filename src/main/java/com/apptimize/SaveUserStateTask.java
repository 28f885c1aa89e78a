/*
 * A runnable wrapper so that saveUserState can be queued; each run saves the state again.
 */
package com.apptimize;

/**
 * Saves the user's state in the background.
 */
final class SaveUserStateTask implements Runnable {
   private final SessionManager manager;

   SaveUserStateTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      manager.saveUserState();
   }
}
