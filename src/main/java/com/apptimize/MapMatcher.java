/*
 * Matches maps as patterns: every key of the pattern must be present in the candidate with a
 * matching value. Extra candidate keys are allowed and counted. Nested maps follow the same subset
 * rule, but lists must have equal length and match position by position.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * A map used as a pattern (MATCHES_MAP): another map matches it if it holds every entry of the pattern, nested maps
 * and lists matched the same way and numbers compared by value.
 */
class MapMatcher {
   private final Map<?, ?> map;

   MapMatcher(Map<?, ?> map) {
      this.map = map;
   }

   /**
    * Compares a candidate with this pattern: -1 if it does not match, otherwise the number of entries the candidate
    * holds beyond the pattern (0 for an exact match).
    */
   int compare(MapMatcher candidate, CompareOptions options) {
      // A null candidate, or a null map on either side, counts as no match rather than an error.
      if (candidate == null || candidate.map == null || this.map == null) {
         return -1;
      }
      if (!matches(this.map, candidate.map, options)) {
         return -1;
      }
      // Example: pattern {a: 1} against {a: 1.0, b: "x"} matches because numbers compare by value,
      // and the result is 2 - 1 = 1.
      return candidate.map.size() - this.map.size();
   }

   private static boolean matches(Map<?, ?> pattern, Map<?, ?> candidate, CompareOptions options) {
      for (Map.Entry<?, ?> entry : pattern.entrySet()) {
         if (!candidate.containsKey(entry.getKey())) {
            return false;
         }
         if (!valueMatches(entry.getValue(), candidate.get(entry.getKey()), options)) {
            return false;
         }
      }
      return true;
   }

   private static boolean valueMatches(Object expected, Object actual, CompareOptions options) {
      if (expected == null || actual == null) {
         // A null pattern value matches only a present key whose value is null; a missing key has
         // already failed in matches.
         return expected == actual;
      }
      if (expected instanceof Map && actual instanceof Map) {
         return matches((Map<?, ?>) expected, (Map<?, ?>) actual, options);
      }
      if (expected instanceof List && actual instanceof List) {
         List<?> expectedList = (List<?>) expected;
         List<?> actualList = (List<?>) actual;
         if (expectedList.size() != actualList.size()) {
            return false;
         }
         for (int i = 0; i < expectedList.size(); i++) {
            if (!valueMatches(expectedList.get(i), actualList.get(i), options)) {
               return false;
            }
         }
         return true;
      }
      if (expected instanceof Number && actual instanceof Number) {
         return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
      }
      // Case is ignored only when options.ignoreCase is set and both sides are strings; keys are
      // always compared exactly.
      if (options.ignoreCase && expected instanceof String && actual instanceof String) {
         return ((String) expected).equalsIgnoreCase((String) actual);
      }
      return expected.equals(actual);
   }
}
