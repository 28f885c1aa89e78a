/*
 * Compares two maps recursively: they must have the same size and the same keys, and each pair of
 * values must be equal under valuesEqual, which descends into nested maps and lists.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Null-safe deep equality of maps: nested maps and lists compared entry by entry, numbers by value. */
final class MapComparer {

   private MapComparer() {
   }

   static boolean areEqual(Map<?, ?> first, Map<?, ?> second) {
      // Two nulls are equal; null against a map is not.
      if (first == null || second == null) {
         return first == second;
      }
      if (first.size() != second.size()) {
         return false;
      }
      for (Map.Entry<?, ?> entry : first.entrySet()) {
         if (!second.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), second.get(entry.getKey()))) {
            return false;
         }
      }
      return true;
   }

   private static boolean valuesEqual(Object first, Object second) {
      if (first == null || second == null) {
         return first == second;
      }
      // Type checks run in the order map, list, number, then equals, so a map never equals a list
      // and Integer 2 equals Double 2.0.
      if (first instanceof Map && second instanceof Map) {
         return areEqual((Map<?, ?>) first, (Map<?, ?>) second);
      }
      if (first instanceof List && second instanceof List) {
         List<?> firstList = (List<?>) first;
         List<?> secondList = (List<?>) second;
         // Lists must match in length and element by element in order, so [1, 2] and [2, 1]
         // differ.
         if (firstList.size() != secondList.size()) {
            return false;
         }
         for (int i = 0; i < firstList.size(); i++) {
            if (!valuesEqual(firstList.get(i), secondList.get(i))) {
               return false;
            }
         }
         return true;
      }
      if (first instanceof Number && second instanceof Number) {
         return ((Number) first).doubleValue() == ((Number) second).doubleValue();
      }
      return first.equals(second);
   }
}
