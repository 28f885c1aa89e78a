/*
 * Thin adapter: added entries become logStates calls and removed entries become removeStates calls
 * on the session manager, with the list passed through unchanged.
 */
package com.apptimize;

import java.util.List;

/**
 * Forwards the state entries a {@link DataSource} reports to the {@link SessionManager}.
 */
final class DataSourceListener {
   private final SessionManager manager;

   DataSourceListener(SessionManager manager) {
      this.manager = manager;
   }

   void onEntriesAdded(List<StateEntry> entries) {
      manager.logStates(entries);
   }

   void onEntriesRemoved(List<StateEntry> entries) {
      manager.removeStates(entries);
   }
}
