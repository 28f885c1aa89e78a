package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event rows of a {@link Database}, under the names {@link EventQueue} uses for the
 * {@link ConfigListener} operations. Ended by {@link #end()} in a finally block; kept only after
 * {@link #markSuccessful()}.
 */
interface Transaction extends ConfigListener {

   /** Deletes the given uploaded events. */
   default void delete(List<JSONObject> events) {
      onJsonConfigs(events);
   }

   /** @return the number of event rows as this transaction sees them */
   default int count() {
      return size();
   }

   default void markSuccessful() {
      onResume();
   }

   default void end() {
      onPause();
   }
}
