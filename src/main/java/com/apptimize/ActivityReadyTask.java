/*
 * Runs when ActivityReadyRunnable fires and reaches through it to its owning ActivityViewTask,
 * passing that runnable's expected activity to onReady.
 */
package com.apptimize;

/**
 * The body of ActivityReadyRunnable: the activity's view is ready.
 */
final class ActivityReadyTask implements Runnable {
   final ActivityReadyRunnable owner;

   ActivityReadyTask(ActivityReadyRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.owner.onReady(owner.expectedActivity);
   }
}
