/*
 * Immutable experiment change that pairs a key with a value; the constructor checks neither for
 * null.
 */
package com.apptimize;

/**
 * A change that sets a value under a key.
 */
class ValueChange extends ExperimentChange {
   private final String key;
   private final Object value;

   ValueChange(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   String getKey() {
      return key;
   }

   Object getValue() {
      return value;
   }
}
