package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as built for the queue ({@code Event.getConfig()}): its type, name, sequence number, time and the user
 * attributes at the time, over the event's own JSON body. {@link #toJson()} is the stored and uploaded form, which
 * the static readers read back.
 */
final class BuildConfig {

   static final String KEY_TYPE = "type";
   static final String KEY_NAME = "name";
   static final String KEY_SEQUENCE = "sequence";
   static final String KEY_TIME = "time";
   static final String KEY_ATTRIBUTES = "attributes";

   /** Leftover run counter that only steers branches in the queue. */
   static int runCount;

   long sequence;

   private final int type;
   private final String name;
   private final long time;
   private final Map<String, Object> attributes;
   private final JSONObject body;

   BuildConfig(int type, String name, long sequence, long time, Map<String, Object> attributes, JSONObject body) {
      this.type = type;
      this.name = name;
      this.sequence = sequence;
      this.time = time;
      this.attributes = attributes == null ? Collections.<String, Object>emptyMap() : attributes;
      this.body = body == null ? new JSONObject() : body;
   }

   int getType() {
      return type;
   }

   String getName() {
      return name;
   }

   Map<String, Object> getAttributes() {
      return attributes;
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject(body.toString());
      json.put(KEY_TYPE, type);
      json.put(KEY_NAME, name);
      json.put(KEY_SEQUENCE, sequence);
      json.put(KEY_TIME, time);
      json.put(KEY_ATTRIBUTES, JsonMaps.toJsonObject(attributes));
      return json;
   }

   static long sequenceOf(JSONObject json) throws JSONException {
      return json.getLong(KEY_SEQUENCE);
   }

   static long timeOf(JSONObject json) {
      return json.optLong(KEY_TIME, 0L);
   }

   static Map<String, Object> attributesOf(JSONObject json) throws JSONException {
      JSONObject stored = json.optJSONObject(KEY_ATTRIBUTES);
      Map<String, Object> attributes = new HashMap<String, Object>();
      if (stored != null) {
         for (Map.Entry<Object, Object> entry : JsonMaps.toMap(stored).entrySet()) {
            attributes.put((String)entry.getKey(), entry.getValue());
         }
      }
      return attributes;
   }
}
