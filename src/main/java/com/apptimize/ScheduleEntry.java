/*
 * Reads a required start time and an optional end time from JSON; an end that is missing or JSON
 * null becomes null and is then left out by toJson. The expiration time is not part of the JSON.
 * It is only set afterwards through setExpirationTime, so a freshly parsed entry has none.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A time window of a ScheduledFlag, which ends at the latest when its notification expires. */
class ScheduleEntry {
   private static final String[] KEYS = {"", ""};

   private final long startTime;
   private final Long endTime;
   private Long expirationTime;

   ScheduleEntry(long startTime, Long endTime) {
      this.startTime = startTime;
      this.endTime = endTime;
   }

   static ScheduleEntry fromJson(JSONObject json) throws JSONException {
      // getLong throws JSONException when the start key is missing.
      long startTime = json.getLong(KEYS[0]);
      Long endTime = json.has(KEYS[1]) && !json.isNull(KEYS[1]) ? Long.valueOf(json.getLong(KEYS[1])) : null;
      return new ScheduleEntry(startTime, endTime);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEYS[0], this.startTime);
      if (this.endTime != null) {
         json.put(KEYS[1], this.endTime.longValue());
      }
      return json;
   }

   /** Sets when the entry expires (null: never). */
   void setExpirationTime(Long expirationTime) {
      this.expirationTime = expirationTime;
   }

   Long getExpirationTime() {
      return this.expirationTime;
   }
}
