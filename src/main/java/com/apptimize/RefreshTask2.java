package com.apptimize;

/**
 * Tells the {@link SyncManager}'s listeners that a refresh is complete.
 */
final class RefreshTask2 implements Runnable {
   private final SyncManager manager;

   RefreshTask2(SyncManager manager) {
      this.manager = manager;
   }

   @Override
   public void run() {
      for (StateListener listener : manager.listeners) {
         listener.onComplete();
      }
   }
}
