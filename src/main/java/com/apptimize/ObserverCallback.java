/*
 * Runs the same chain as NotifyRunnable but through dispatchLater. The continuation is built by
 * SyncManager.createCallbackRunner from the revision, the remaining observers and the final task.
 */
package com.apptimize;

/**
 * Hands a revision to each observer in turn through {@link Dispatcher#dispatchLater}; each observer runs the rest of
 * the chain when it is ready, and the last runs the final task.
 */
final class ObserverCallback implements Runnable {
   private final ObserverList<Dispatcher> observers;
   private final Runnable done;
   private final StateContent revision;

   ObserverCallback(ObserverList<Dispatcher> observers, Runnable done, StateContent revision) {
      this.observers = observers;
      this.done = done;
      this.revision = revision;
   }

   @Override
   public void run() {
      if (observers.isEmpty()) {
         done.run();
         return;
      }
      // An observer that never runs its callback stops the chain, so later observers and done are
      // not reached. With no observers, done runs at once.
      observers.head().dispatchLater(revision, SyncManager.createCallbackRunner(revision, observers.tail(), done));
   }
}
