/*
 * toJson starts from the parent's JSON and adds the schedule's array under the inherited KEYS[2];
 * the schedule object is shared with whoever built it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A notification item that carries a schedule of time windows. */
class ScheduledFlag extends BuildFlags {
   private final Schedule schedule;

   ScheduledFlag(String name, Object value, Schedule schedule) {
      super(name, value);
      this.schedule = schedule;
   }

   Schedule getSchedule() {
      return this.schedule;
   }

   @Override
   JSONObject toJson() throws JSONException {
      JSONObject json = super.toJson();
      json.put(KEYS[2], this.schedule.toJson());
      return json;
   }
}
