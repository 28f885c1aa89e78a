/*
 * Reads the manager's listeners field when run, so it reaches the listeners registered at that
 * moment and calls onComplete on each in iteration order.
 */
package com.apptimize;

/**
 * Tells the {@link SyncManager}'s listeners that a refresh is complete.
 */
final class RefreshCompleteTask implements Runnable {
   private final SyncManager manager;

   RefreshCompleteTask(SyncManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (StateListener listener : manager.listeners) {
         listener.onComplete();
      }
   }
}
