/*
 * Each onRequestStarted must be matched by one onRequestFinished. An unmatched start leaves the
 * manager's count above zero; for example, two starts and one finish leave it at 1.
 */
package com.apptimize;

/**
 * Told by the group store when a group request starts and finishes, so that the {@link SessionManager} knows how
 * many are pending; when none is left the sync manager may flush its local state.
 */
final class ResultHandler {
   private final SessionManager manager;

   ResultHandler(SessionManager manager) {
      this.manager = manager;
   }

   void onRequestStarted() {
      manager.adjustPendingCount(1);
   }

   void onRequestFinished() {
      manager.adjustPendingCount(-1);
   }
}
