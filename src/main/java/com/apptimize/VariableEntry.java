/*
 * A JSONObject filled entirely by its constructor from a NotificationItem, with the item's filters
 * split into matching and non-matching against the given snapshot.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification record sent to the dashboard: its id, label, and which of its filters match the current
 * user and which do not.
 */
final class VariableEntry extends JSONObject {
   /**
    * Kept on the object only; it is not written into the JSON.
    */
   final ServerSyncManager owner;

   VariableEntry(ServerSyncManager owner, Long id, NotificationItem record, ConfigSnapshot context) throws JSONException {
      this.owner = owner;
      put("id", id);
      put("label", record.getLabel());
      put("matchingFilters", record.getMatchingFilters(context));
      put("nonMatchingFilters", record.getNonMatchingFilters(context));
   }
}
