/*
 * Second half of the reconnect timer: ReconnectTimerTask posts this runnable to the task runner,
 * and its run calls the owning client's onTimerFired.
 */
package com.apptimize;

/**
 * Runs when the socket client's reconnect timer ({@link ReconnectTimerTask}) fires: opens the connection again.
 */
final class ReconnectTimerCallback implements Runnable {
   final ReconnectTimerTask task;

   ReconnectTimerCallback(ReconnectTimerTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      task.owner.onTimerFired();
   }
}
