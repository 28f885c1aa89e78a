/*
 * Wraps one value and converts it to its org.json form through JsonMaps.toJsonValue, either alone
 * or as part of a list.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** An item of a TimedListRecord: a plain value (map, list, text, number, boolean) written as JSON. */
public class ItemEncoder {
   private final Object value;

   public ItemEncoder(Object value) {
      this.value = value;
   }

   public Object getValue() {
      return this.value;
   }

   Object toJson() throws JSONException {
      return JsonMaps.toJsonValue(this.value);
   }

   /**
    * Keeps list order; a null value becomes JSONObject.NULL, and any conversion error aborts the
    * whole array.
    */
   static JSONArray toJson(List<ItemEncoder> items) throws JSONException {
      JSONArray array = new JSONArray();
      for (ItemEncoder item : items) {
         array.put(item.toJson());
      }
      return array;
   }
}
