/*
 * Entries keep the JSON array's order in both directions. The list is held as given and is
 * package-visible, which lets RevisionNotification set the expiration on these very entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The time windows of a ScheduledFlag. */
class Schedule {
   final List<ScheduleEntry> entries;

   Schedule(List<ScheduleEntry> entries) {
      this.entries = entries;
   }

   static Schedule fromJson(JSONArray array) throws JSONException {
      List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
      // An element that is not an object throws JSONException, and no schedule is built.
      for (int i = 0; i < array.length(); i++) {
         entries.add(ScheduleEntry.fromJson(array.getJSONObject(i)));
      }
      return new Schedule(entries);
   }

   JSONArray toJson() throws JSONException {
      JSONArray array = new JSONArray();
      for (ScheduleEntry entry : this.entries) {
         array.put(entry.toJson());
      }
      return array;
   }
}
