/*
 * Converts recursively in both directions. Java maps become JSONObjects with stringified keys,
 * lists and other collections become JSONArrays, and null becomes JSONObject.NULL. The reverse
 * turns JSONObjects into HashMaps, JSONArrays into ArrayLists and JSONObject.NULL into null. The
 * value helpers toJsonValue and toJavaValue dispatch on type and call the container methods, which
 * call them back for each element. equivalent builds on toJavaValue to compare data whichever form
 * each side is in.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain Java collections (maps, lists, strings, numbers, booleans, null).
 */
final class JsonMaps {

   private JsonMaps() {
   }

   static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
      JSONObject json = new JSONObject();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
         // Keys go through String.valueOf, so a null key becomes "null", and keys such as 1 and
         // "1" land on the same JSON name, with the one iterated last winning.
         json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
      }
      return json;
   }

   static Map<Object, Object> toMap(JSONObject json) throws JSONException {
      Map<Object, Object> map = new HashMap<Object, Object>();
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
         String key = keys.next();
         map.put(key, toJavaValue(json.get(key)));
      }
      return map;
   }

   static JSONArray toJsonArray(List<?> list) throws JSONException {
      JSONArray array = new JSONArray();
      for (Object value : list) {
         array.put(toJsonValue(value));
      }
      return array;
   }

   static List<Object> toList(JSONArray array) throws JSONException {
      List<Object> list = new ArrayList<Object>(array.length());
      for (int index = 0; index < array.length(); index++) {
         list.add(toJavaValue(array.get(index)));
      }
      return list;
   }

   /** A plain Java copy of the object, fit for {@link CryptoUtil#checksum(Object)}. */
   static Object parse(JSONObject json) throws JSONException {
      return toMap(json);
   }

   /** Whether two values, org.json or plain Java, hold the same data; numbers compare by value. */
   static boolean equivalent(Object first, Object second) throws JSONException {
      // Both sides are normalized first, so JSONObject.NULL equals null and a JSONArray equals a
      // List with the same elements; nested values are normalized by the recursive calls.
      Object left = toJavaValue(first);
      Object right = toJavaValue(second);
      if (left == null || right == null) {
         return left == right;
      }
      if (left instanceof Number && right instanceof Number) {
         // Numbers compare as doubles, so Integer 1 and Double 1.0 are equivalent, while the
         // String "1" is not equivalent to 1.
         return ((Number)left).doubleValue() == ((Number)right).doubleValue();
      }
      if (left instanceof Map && right instanceof Map) {
         Map<?, ?> leftMap = (Map<?, ?>)left;
         Map<?, ?> rightMap = (Map<?, ?>)right;
         if (leftMap.size() != rightMap.size()) {
            return false;
         }
         for (Map.Entry<?, ?> entry : leftMap.entrySet()) {
            // Keys compare with equals, so a JSON key "1" does not match an Integer key 1 in a
            // Java map.
            if (!rightMap.containsKey(entry.getKey()) || !equivalent(entry.getValue(), rightMap.get(entry.getKey()))) {
               return false;
            }
         }
         return true;
      }
      if (left instanceof List && right instanceof List) {
         List<?> leftList = (List<?>)left;
         List<?> rightList = (List<?>)right;
         if (leftList.size() != rightList.size()) {
            return false;
         }
         for (int index = 0; index < leftList.size(); index++) {
            if (!equivalent(leftList.get(index), rightList.get(index))) {
               return false;
            }
         }
         return true;
      }
      return left.equals(right);
   }

   static Object toJsonValue(Object value) throws JSONException {
      if (value == null) {
         return JSONObject.NULL;
      }
      if (value instanceof Map) {
         return toJsonObject((Map<?, ?>)value);
      }
      if (value instanceof List) {
         return toJsonArray((List<?>)value);
      }
      if (value instanceof Collection) {
         return toJsonArray(new ArrayList<Object>((Collection<?>)value));
      }
      // Numbers, strings, booleans and any other object are returned as they are.
      return value;
   }

   static Object toJavaValue(Object value) throws JSONException {
      if (value == null || value == JSONObject.NULL) {
         return null;
      }
      if (value instanceof JSONObject) {
         return toMap((JSONObject)value);
      }
      if (value instanceof JSONArray) {
         return toList((JSONArray)value);
      }
      // A Set or other non-List collection becomes a list in its iteration order, so equivalent
      // compares it position by position; a Java Map is returned as is, and its values are
      // normalized only when equivalent recurses into them.
      if (value instanceof Collection && !(value instanceof List)) {
         return new ArrayList<Object>((Collection<?>)value);
      }
      return value;
   }
}
