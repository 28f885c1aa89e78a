package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One state a {@link DataSource} reports: its name and values. Lists of them make the state-change events of
 * {@link EventQueue}.
 */
final class StateEntry {
   static final String KEY_NAME = "name";
   static final String KEY_VALUES = "values";

   private final String name;
   private final Map<String, Object> values;

   StateEntry(String name, Map<String, Object> values) {
      this.name = name;
      this.values = values == null ? Collections.<String, Object>emptyMap() : values;
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEY_NAME, name);
      json.put(KEY_VALUES, JsonMaps.toJsonObject(values));
      return json;
   }
}
