/*
 * Carries a pending revision, with everything applyRevision needs as captured when the revision
 * arrived, and decides when run whether that revision still wins.
 */
package com.apptimize;

import java.util.Set;

/**
 * Runs once the observers are ready for a new revision: unless a revision of higher priority has been stored in
 * the meantime, stores the new event and applies the revision.
 */
final class RevisionCallback implements Runnable {
   private final SyncManager manager;
   private final int priority;
   private final EventRecord event;
   private final ExperimentConfig revision;
   private final EventBatch results;
   private final Set<Long> cachedIds;
   private final ConfigSnapshot snapshot;

   RevisionCallback(SyncManager manager, int priority, EventRecord event, ExperimentConfig revision,
         EventBatch results, Set<Long> cachedIds, ConfigSnapshot snapshot) {
      this.manager = manager;
      this.priority = priority;
      this.event = event;
      this.revision = revision;
      this.results = results;
      this.cachedIds = cachedIds;
      this.snapshot = snapshot;
   }

   @Override
   public void run() {
      // The check and the store happen under the manager's lock, so no other code that locks the
      // manager can store an event between them.
      synchronized (manager) {
         EventRecord current = manager.getCurrentEvent();
         // Only a strictly higher priority blocks this revision. If the current event is at 3, a
         // revision at 2 is dropped and one at 3 replaces it; a missing event or missing content
         // lets it through.
         if (current != null && current.getContent() != null && current.getContent().getPriority() > priority) {
            return;
         }
         manager.currentState.setEvent(event);
         manager.applyRevision(revision, results, event, cachedIds, snapshot);
      }
   }
}
