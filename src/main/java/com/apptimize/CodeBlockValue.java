/*
 * An experiment value that names a variant method and carries optional data, written to and read
 * from JSON with the same keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code-block test's value: the name of the variant method to run.
 */
final class CodeBlockValue extends ExperimentValue {
   static final String KIND = "codeBlock";
   static final String TYPE = "codeBlock";
   static final String KEY_METHOD = "methodName";
   static final String KEY_DATA = "data";

   private final String methodName;
   private final Object data;

   CodeBlockValue(String name, String methodName, boolean isDefault, Object value, Object data) {
      super(name, TYPE, isDefault, value);
      this.methodName = methodName;
      this.data = data;
   }

   String getMethodName() {
      return methodName;
   }

   Object getData() {
      return data;
   }

   @Override
   String getKind() {
      return KIND;
   }

   @Override
   void writeJson(JSONObject json) throws JSONException {
      json.put(KEY_METHOD, methodName);
      // Null data is written as JSONObject.NULL, so the key is still present; any other data is
      // converted to a JSON value first.
      json.put(KEY_DATA, data == null ? JSONObject.NULL : JsonMaps.toJsonValue(data));
   }

   /**
    * The name and the method name are required, since getString throws when either is absent; a
    * missing default flag reads as false.
    */
   static CodeBlockValue fromJson(JSONObject json) throws JSONException {
      return new CodeBlockValue(json.getString(KEY_NAME), json.getString(KEY_METHOD), json.optBoolean(KEY_DEFAULT),
            valueOf(json), JsonMaps.toJavaValue(json.opt(KEY_DATA)));
   }
}
