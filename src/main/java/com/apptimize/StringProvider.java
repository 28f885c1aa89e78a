package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Takes a Condition's value from the named attribute, as text. */
class StringProvider extends ValueProvider {
   private static final String KEY = "";

   StringProvider(String name) {
      super(name);
   }

   @Override
   protected Object resolve(ConfigSnapshot snapshot) {
      Object value = this.lookupAttribute(snapshot);
      if (value == null || value instanceof String) {
         return value;
      }
      return value.toString();
   }

   @Override
   protected void toJson(JSONObject json) throws JSONException {
      json.put(KEY, this.name);
   }

   @Override
   protected void onReset() {
      this.logMissing();
   }
}
