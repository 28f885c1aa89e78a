package com.apptimize;

/**
 * Saves the user's state in the background.
 */
final class FlushTask2 implements Runnable {
   private final SessionManager manager;

   FlushTask2(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      manager.saveUserState();
   }
}
