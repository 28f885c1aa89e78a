/*
 * Runs a chain of observers one at a time. Each observer gets the revision and a continuation over
 * the remaining observers.
 */
package com.apptimize;

/**
 * Hands a revision to each observer in turn through {@link Dispatcher#dispatch}; each observer runs the rest of the
 * chain when it is done, and the last runs the final task.
 */
final class NotifyRunnable implements Runnable {
   private final ObserverList<Dispatcher> observers;
   private final Runnable done;
   private final StateContent revision;

   NotifyRunnable(ObserverList<Dispatcher> observers, Runnable done, StateContent revision) {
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
      // Example: with observers [A, B], A gets a runnable over [B], B gets one over [], and that
      // last one runs done. An observer that never runs its continuation stops the chain there.
      observers.head().dispatch(revision, new NotifyRunnable(observers.tail(), done, revision));
   }
}
