/*
 * Holds an optional key and a read-only copy of a string-keyed attribute map, round-trips both
 * through JSON, and compares by value; SdkParametersBuilder reads instances and makes new ones.
 * EMPTY and RESET carry the same content, so equals cannot tell them apart, and the builder tells
 * them apart by reference instead.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK/platform parameters the server gives (an immutable set, built by an SdkParametersBuilder) and the app key they belong to.
 */
final class SdkParameters {
   /**
    * JSON field names: slot 0 names the key and slot 1 the attribute object, and fromJson and
    * toJson must use the same slots.
    */
   private static final String[] KEYS = {"", ""};

   /** No parameters. */
   static final SdkParameters EMPTY = new SdkParameters(null, Collections.<String, Object>emptyMap());

   /** The parameters a reload starts from: none of the server's. */
   static final SdkParameters RESET = new SdkParameters(null, Collections.<String, Object>emptyMap());

   private final String key;
   private final Map<String, Object> attributes;

   SdkParameters(String key, Map<String, Object> attributes) {
      this.key = key;
      // Copying before wrapping means later changes to the caller's map never reach this instance,
      // so getAttributes can hand out the field without another copy.
      this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
   }

   static SdkParameters fromJson(JSONObject json) throws JSONException {
      // A missing key field and a JSON-null key field both give a null key, which toJson then
      // leaves out, so a null key survives a round trip.
      String key = json.has(KEYS[0]) && !json.isNull(KEYS[0]) ? json.optString(KEYS[0]) : null;
      JSONObject attributes = json.optJSONObject(KEYS[1]);
      Map<String, Object> map = new HashMap<String, Object>();
      if (attributes != null) {
         // Attribute names are turned into strings with String.valueOf; when the attribute field
         // is absent or not an object, the map stays empty.
         for (Map.Entry<Object, Object> entry : JsonMaps.toMap(attributes).entrySet()) {
            map.put(String.valueOf(entry.getKey()), entry.getValue());
         }
      }
      return new SdkParameters(key, map);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      if (this.key != null) {
         json.put(KEYS[0], this.key);
      }
      json.put(KEYS[1], JsonMaps.toJsonObject(this.attributes));
      return json;
   }

   String getKey() {
      return this.key;
   }

   Map<String, Object> getAttributes() {
      return this.attributes;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof SdkParameters)) {
         return false;
      }
      SdkParameters other = (SdkParameters) o;
      // Two null keys count as equal, and the attributes are compared entry by entry.
      return (this.key == null ? other.key == null : this.key.equals(other.key))
            && this.attributes.equals(other.attributes);
   }

   @Override
   public int hashCode() {
      return (this.key == null ? 0 : this.key.hashCode()) * 31 + this.attributes.hashCode();
   }

   @Override
   public String toString() {
      // Only the attributes are printed; the key is left out.
      return String.valueOf(this.attributes);
   }
}
