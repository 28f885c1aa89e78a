/*
 * A JSONObject filled once by its constructor, which takes the name and nested type from
 * VariableUtils.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One declared dynamic variable as the dashboard is told of it: name, type, nested type and default value.
 */
final class VariableJson extends JSONObject {
   final ServerSyncManager owner;

   VariableJson(ServerSyncManager owner, ApptimizeVar var, String type, Object defaultValue) throws JSONException {
      this.owner = owner;
      put("name", VariableUtils.getName(var));
      put("type", type);
      put("nestedType", VariableUtils.getNestedType(var));
      // A null default is written as JSONObject.NULL so that "defaultValue" is always present; any
      // other value goes through JSONObject.wrap.
      put("defaultValue", defaultValue == null ? JSONObject.NULL : JSONObject.wrap(defaultValue));
   }
}
