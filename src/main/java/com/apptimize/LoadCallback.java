/*
 * Schedules the refresh and then runs the caller's own task, in that order, within one run call.
 */
package com.apptimize;

/**
 * Runs once the observers have the reloaded state: schedules the listeners' refresh, then runs the caller's task.
 */
final class LoadCallback implements Runnable {
   private final SyncManager manager;
   private final Runnable alternate;

   LoadCallback(SyncManager manager, Runnable alternate) {
      this.manager = manager;
      this.alternate = alternate;
   }

   @Override
   public void run() {
      // The refresh is scheduled before alternate runs, so a null alternate still schedules it and
      // then throws.
      manager.scheduleRefresh();
      alternate.run();
   }
}
