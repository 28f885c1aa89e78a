/*
 * A Runnable that calls its session manager's uploadData once each time it runs, on whichever
 * thread runs it.
 */
package com.apptimize;

/**
 * Uploads the collected data in the background.
 */
final class SyncTask implements Runnable {
   private final SessionManager manager;

   SyncTask(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      manager.uploadData();
   }
}
