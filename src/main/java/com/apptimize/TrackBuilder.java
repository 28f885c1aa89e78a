/*
 * Builds a type-2 event that carries a name and a map of values, which writeBody serializes as a
 * JSON object under "values". Calls chain because each setter returns this.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named event with its properties ({@link EventQueue#trackEvent}).
 */
final class TrackBuilder extends Event<TrackBuilder, BuildConfig> {
   static final int TYPE = 2;
   static final String KEY_VALUES = "values";

   private Map<String, Object> values = Collections.emptyMap();

   private TrackBuilder() {
      super(TYPE, null);
   }

   static TrackBuilder create() {
      return new TrackBuilder();
   }

   @Override
   TrackBuilder self() {
      return this;
   }

   TrackBuilder withName(String name) {
      this.name = name;
      return this;
   }

   TrackBuilder withAttributes(Map<String, Object> values) {
      // A null map becomes an empty one, so writeBody always writes an object; a non-null map is
      // kept by reference, so changes to it made before writeBody show up in the output.
      this.values = values == null ? Collections.<String, Object>emptyMap() : values;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      body.put(KEY_VALUES, JsonMaps.toJsonObject(values));
   }
}
