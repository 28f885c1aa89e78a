/*
 * Models one variable's value and converts it to and from JSON. toJson is final and fixes the
 * order: kind and shared fields first, then the writeJson hook, so a key a subclass writes there
 * replaces a shared key of the same name. fromJson always builds a plain ExperimentValue;
 * subclasses parse through their own fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variable's value in the experiment snapshot: its name, its type name, whether it is the default value, and
 * the value itself. Subclasses (feature flags, code blocks, nested-type variables) add their own fields through
 * {@link #writeJson(JSONObject)} and rebuild themselves in their own static {@code fromJson(JSONObject)}.
 */
class ExperimentValue extends Value {
   static final String KIND = "variable";
   static final String KEY_NAME = "name";
   static final String KEY_TYPE = "type";
   static final String KEY_DEFAULT = "isDefault";
   static final String KEY_VALUE = "value";

   private final String name;
   private final String type;
   private final boolean isDefault;
   private final Object value;

   ExperimentValue(String name, String type, boolean isDefault, Object value) {
      this.name = name;
      this.type = type;
      this.isDefault = isDefault;
      this.value = value;
   }

   String getName() {
      return name;
   }

   String getType() {
      return type;
   }

   boolean isDefault() {
      return isDefault;
   }

   Object getValue() {
      return value;
   }

   @Override
   String getKind() {
      return KIND;
   }

   /** Writes the subclass's own fields. */
   void writeJson(JSONObject json) throws JSONException {
   }

   @Override
   final JSONObject toJson() {
      try {
         JSONObject json = new JSONObject();
         json.put(KEY_KIND, getKind());
         json.put(KEY_NAME, name);
         json.put(KEY_TYPE, type);
         json.put(KEY_DEFAULT, isDefault);
         // A null value is written as JSONObject.NULL so the key is still present; other values go
         // through JsonMaps.
         json.put(KEY_VALUE, value == null ? JSONObject.NULL : JsonMaps.toJsonValue(value));
         writeJson(json);
         return json;
      } catch (JSONException e) {
         // JSON errors are rethrown unchecked, so callers of toJson need no try block.
         throw new IllegalStateException(e);
      }
   }

   static ExperimentValue fromJson(JSONObject json) throws JSONException {
      // The name is required; a missing type reads as null and a missing isDefault reads as false.
      return new ExperimentValue(json.getString(KEY_NAME), json.optString(KEY_TYPE, null), json.optBoolean(KEY_DEFAULT),
            valueOf(json));
   }

   /** The plain Java value stored in the JSON. */
   static Object valueOf(JSONObject json) throws JSONException {
      // opt returns null for a missing key, and that null is passed to the converter unchanged.
      return JsonMaps.toJavaValue(json.opt(KEY_VALUE));
   }
}
