/*
 * Static helpers for wall time, this installation's id, typed map copies and null counting. The id
 * lookup depends on the context field, which must be set before getId is called.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static helpers: the current time, the id of this installation, and checked map casts.
 */
final class Clock {
   /** The application context, set by the kill switch ({@link ConfigCache}) when it is built. */
   static volatile Context context;

   private Clock() {
   }

   /**
    * @return the id of this device as the kill-switch lists name it: this installation's id, kept in preferences
    */
   static String getId() {
      // The callback writes into this holder, so the value returned is whatever it set by the time
      // addCallback returns; if the callback has not run by then, null is returned.
      final AtomicReference<String> id = new AtomicReference<String>();
      PreferenceStore.getInstance().addCallback(context, new ResultCallback<String>() {
         @Override
         public void handle(String result) {
            id.set(result);
         }
      });
      return id.get();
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
      // A null map passes through as null instead of failing.
      if (map == null) {
         return null;
      }
      // The LinkedHashMap keeps the source's iteration order, and because the result is a copy,
      // later changes to the source do not show through.
      Map<String, T> result = new LinkedHashMap<String, T>();
      for (Map.Entry<String, ?> entry : map.entrySet()) {
         // For example, castMap of {a=1} to Integer gives {a=1}, while casting it to String throws
         // on that entry.
         result.put(entry.getKey(), type.cast(entry.getValue()));
      }
      return Collections.unmodifiableMap(result);
   }

   /**
    * @return how many of the given values are not null
    */
   static int countNonNull(Object... values) {
      // For example, countNonNull(x, null, y) is 2, and a call with no arguments is 0.
      int count = 0;
      for (Object value : values) {
         if (value != null) {
            count++;
         }
      }
      return count;
   }
}
