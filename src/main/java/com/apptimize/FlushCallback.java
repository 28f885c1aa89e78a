package com.apptimize;

/**
 * Runs when the socket client's reconnect timer ({@link FlushTask}) fires: opens the connection again.
 */
final class FlushCallback implements Runnable {
   final FlushTask task;

   FlushCallback(FlushTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      task.owner.onTimerFired();
   }
}
