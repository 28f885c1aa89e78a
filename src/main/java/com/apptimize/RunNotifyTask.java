/*
 * Captures the experiment, and whether this was its first view, at construction, and only forwards
 * them to invokeRunListener when run.
 */
package com.apptimize;

/**
 * Tells the run listener, on the {@link SessionManager}'s task queue, that an experiment ran.
 */
final class RunNotifyTask implements Runnable {
   private final SessionManager manager;
   private final ExperimentRecord experiment;
   private final boolean firstView;

   RunNotifyTask(SessionManager manager, ExperimentRecord experiment, boolean firstView) {
      this.manager = manager;
      this.experiment = experiment;
      this.firstView = firstView;
   }

   @Override
   public void run() {
      manager.invokeRunListener(experiment, firstView);
   }
}
