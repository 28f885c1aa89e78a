/*
 * A continuation that carries everything SyncManager.applyRevision needs and runs it before the
 * caller's follow-up task.
 */
package com.apptimize;

import java.util.Set;

/**
 * Runs once the observers have the pending revision: applies it, then runs the caller's task.
 */
final class ProcessCallback implements Runnable {
   private final SyncManager manager;
   private final StateContent revision;
   private final EventBatch results;
   private final EventRecord event;
   private final Set<Long> cachedIds;
   private final ConfigSnapshot snapshot;
   private final Runnable alternate;

   ProcessCallback(SyncManager manager, StateContent revision, EventBatch results, EventRecord event,
         Set<Long> cachedIds, ConfigSnapshot snapshot, Runnable alternate) {
      this.manager = manager;
      this.revision = revision;
      this.results = results;
      this.event = event;
      this.cachedIds = cachedIds;
      this.snapshot = snapshot;
      this.alternate = alternate;
   }

   @Override
   public void run() {
      // Applying comes first so the follow-up runs after the revision is applied. If applyRevision
      // throws, the follow-up does not run.
      manager.applyRevision(revision, results, event, cachedIds, snapshot);
      alternate.run();
   }
}
