/*
 * A boolean variable with its own kind and a fixed type, read from and written to JSON like any
 * other value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature flag: a boolean variable that is on or off.
 */
final class FlagVariable extends ExperimentValue {
   static final String KIND = "flag";
   static final String TYPE = "boolean";

   FlagVariable(String name, boolean isDefault, boolean enabled) {
      super(name, TYPE, isDefault, Boolean.valueOf(enabled));
   }

   @Override
   String getKind() {
      return KIND;
   }

   static FlagVariable fromJson(JSONObject json) throws JSONException {
      // Only a value that converts to Boolean.TRUE enables the flag; a missing or non-boolean
      // value gives false.
      return new FlagVariable(json.getString(KEY_NAME), json.optBoolean(KEY_DEFAULT), Boolean.TRUE.equals(valueOf(json)));
   }
}
