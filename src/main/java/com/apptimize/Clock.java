package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers: the current time, the id of this SDK instance, and checked map casts.
 */
final class Clock {
   private static String id;

   private Clock() {
   }

   /**
    * @return the id of this device as the kill-switch lists name it
    */
   static synchronized String getId() {
      if (id == null) {
         id = UUID.randomUUID().toString();
      }
      return id;
   }

   /**
    * @return the current wall time in milliseconds
    */
   static long now() {
      return System.currentTimeMillis();
   }

   /**
    * Casts every value of the map to the given type.
    * @throws ClassCastException if a value is not of that type
    */
   static <T> Map<String, T> castMap(Map<String, ?> map, Class<T> type) {
      if (map == null) {
         return null;
      }
      Map<String, T> result = new LinkedHashMap<String, T>();
      for (Map.Entry<String, ?> entry : map.entrySet()) {
         result.put(entry.getKey(), type.cast(entry.getValue()));
      }
      return Collections.unmodifiableMap(result);
   }

   /**
    * @return how many of the given values are not null
    */
   static int countNonNull(Object... values) {
      int count = 0;
      for (Object value : values) {
         if (value != null) {
            count++;
         }
      }
      return count;
   }
}
