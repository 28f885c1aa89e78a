/*
 * Concrete providers implement resolve. isVersion classifies whatever resolve returns, and
 * lookupAttribute gives subclasses a ready search across the snapshot's values, extras and
 * attribute lookup.
 */
package com.apptimize;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a Condition takes the value it compares: a named value resolved from the targeting snapshot. Subclasses
 * resolve it ({@link #resolve}); by default the name is written back to the condition's JSON ({@link #toJson}) and
 * a missing value is logged ({@link #reportMissing}).
 */
abstract class ValueProvider {
   private static final String KEY = "";
   /**
    * Matches the whole string, which must be two or more digit runs joined by dots: "1.2" and
    * "10.0.3" match, while "1", "1." and "v1.2" do not.
    */
   private static final Pattern VERSION_SHAPE = Pattern.compile("\\d+(\\.\\d+)+");

   protected final String name;

   protected ValueProvider(String name) {
      this.name = name;
   }

   protected abstract Object resolve(ConfigSnapshot snapshot);

   /** Writes the name back to the condition's JSON. */
   protected void toJson(JSONObject json) throws JSONException {
      json.put(KEY, this.name);
   }

   /** Called when the value could not be resolved: logs that the named value is missing. */
   public void reportMissing() {
      // String.valueOf writes "null" for a provider with no name instead of throwing.
      Logger.debug(Condition.LOG_TAG, String.valueOf(this.name));
   }

   /** True if the value is a version (dot-separated numbers), which is compared part by part. */
   public boolean isVersion(ConfigSnapshot snapshot) {
      // resolve runs again on every call, and a non-String value, null included, is never a
      // version.
      Object value = this.resolve(snapshot);
      return value instanceof String && VERSION_SHAPE.matcher((String) value).matches();
   }

   /**
    * The named attribute: a custom attribute, else a device attribute, else a property of the snapshot's attribute
    * lookup; null if none has it.
    */
   protected Object lookupAttribute(ConfigSnapshot snapshot) {
      if (this.name == null) {
         return null;
      }
      Map<String, Object> values = snapshot.getValues();
      // containsKey, not a null check, decides: a key that is present with a null value stops the
      // search, so values {age: null} with extras {age: 30} yields null.
      if (values != null && values.containsKey(this.name)) {
         return values.get(this.name);
      }
      Map<String, Object> extras = snapshot.getExtras();
      if (extras != null && extras.containsKey(this.name)) {
         return extras.get(this.name);
      }
      AttributeLookup lookup = snapshot.getSource();
      if (lookup == null) {
         return null;
      }
      try {
         // hasKey guards getValue, and a RuntimeException from the lookup is logged and treated as
         // no value.
         return lookup.hasKey(this.name) ? lookup.getValue(this.name) : null;
      } catch (RuntimeException e) {
         Logger.debug(Condition.LOG_TAG, this.name, e);
         return null;
      }
   }
}
