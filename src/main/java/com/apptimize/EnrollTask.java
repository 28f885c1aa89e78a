/*
 * Stores enrollment arguments at construction so that the enrollment can run later, on whatever
 * thread runs the task, through the manager's enrollUserSynced.
 */
package com.apptimize;

/**
 * Enrolls the user with a revision on the {@link SessionManager}'s task queue.
 */
final class EnrollTask implements Runnable {
   private final SessionManager manager;
   private final ExperimentConfig revision;
   private final String eventName;
   private final String connectionType;
   private final boolean always;

   EnrollTask(SessionManager manager, ExperimentConfig revision, String eventName, String connectionType,
         boolean always) {
      this.manager = manager;
      this.revision = revision;
      this.eventName = eventName;
      this.connectionType = connectionType;
      this.always = always;
   }

   @Override
   public void run() {
      // The arguments are passed unchanged and in the stored order; the task adds no checks or
      // state of its own.
      manager.enrollUserSynced(revision, eventName, connectionType, always);
   }
}
