/*
 * Holds the value of a list- or map-typed variable together with its element type. It reads and
 * writes that extra field in JSON, on top of what ExperimentValue handles.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container-typed variable's value (a list or a map), with the type of its elements.
 */
final class NestedTypeValue extends ExperimentValue {
   static final String KIND = "nested";
   static final String KEY_NESTED_TYPE = "nestedType";

   private final String nestedType;

   NestedTypeValue(String name, String type, String nestedType, boolean isDefault, Object value) {
      super(name, type, isDefault, value);
      this.nestedType = nestedType;
   }

   String getNestedType() {
      return nestedType;
   }

   @Override
   String getKind() {
      return KIND;
   }

   @Override
   void writeJson(JSONObject json) throws JSONException {
      // Adds only the element type. org.json drops the key when nestedType is null.
      json.put(KEY_NESTED_TYPE, nestedType);
   }

   static NestedTypeValue fromJson(JSONObject json) throws JSONException {
      // The name is required, so a missing name throws JSONException. When absent, type and
      // element type fall back to null and the default flag falls back to false.
      return new NestedTypeValue(json.getString(KEY_NAME), json.optString(KEY_TYPE, null),
            json.optString(KEY_NESTED_TYPE, null), json.optBoolean(KEY_DEFAULT), valueOf(json));
   }
}
