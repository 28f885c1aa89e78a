/*
 * Builds a type-1 event that holds a name, an EventProperties kind (CUSTOM until withProperties is
 * called) and a value map. writeBody adds the kind's key and the values as a JSON object.
 * Instances come only from create(), and each setter returns this for chaining.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom or user event of a given kind ({@link EventQueue#track}), with the values it was tracked with.
 */
final class TrackEventBuilder extends Event<TrackEventBuilder, BuildConfig> {
   static final int TYPE = 1;
   static final String KEY_KIND = "kind";
   static final String KEY_VALUES = "values";

   private EventProperties properties = EventProperties.CUSTOM;
   private Map<String, Object> values = Collections.emptyMap();

   private TrackEventBuilder() {
      super(TYPE, null);
   }

   static TrackEventBuilder create() {
      return new TrackEventBuilder();
   }

   @Override
   TrackEventBuilder self() {
      return this;
   }

   TrackEventBuilder withName(String name) {
      this.name = name;
      return this;
   }

   TrackEventBuilder withProperties(EventProperties properties) {
      this.properties = properties;
      return this;
   }

   TrackEventBuilder withAttributes(Map<String, Object> values) {
      // Null becomes an empty map so that "values" is always written; any other map is kept by
      // reference, not copied.
      this.values = values == null ? Collections.<String, Object>emptyMap() : values;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      // The kind is stored as the key string that EventProperties supplies.
      body.put(KEY_KIND, properties.getKey());
      body.put(KEY_VALUES, JsonMaps.toJsonObject(values));
   }
}
