/*
 * Base class for JSON records. toJson writes the id, the timestamp and getKind() under the names
 * in KEYS, then lets the subclass add its own fields through writeToJson. Because writeToJson runs
 * last, a subclass field written under one of those names replaces the base value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A record sent as JSON: its id, its time and its kind, then the fields its subclass writes. */
public abstract class JsonPayload {
   private static final String[] KEYS = {"", "", ""};

   private final long id;
   private final double timestamp;

   protected JsonPayload(long id, double timestamp) {
      this.id = id;
      this.timestamp = timestamp;
   }

   protected abstract void writeToJson(JSONObject json) throws JSONException;

   protected abstract String getKind();

   public JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEYS[0], this.id);
      json.put(KEYS[1], this.timestamp);
      json.put(KEYS[2], this.getKind());
      this.writeToJson(json);
      return json;
   }

   public long getId() {
      return this.id;
   }

   public double getTimestamp() {
      return this.timestamp;
   }
}
