/*
 * Turns a ForegroundTracker's dispatchBackground call into a Runnable so it can be scheduled; each
 * run calls it once.
 */
package com.apptimize;

/**
 * Runs when the background timeout of a ForegroundTracker fires.
 */
final class BackgroundTimeoutTask implements Runnable {
   final ForegroundTracker owner;

   BackgroundTimeoutTask(ForegroundTracker owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.dispatchBackground();
   }
}
