package com.apptimize;

/**
 * A change that applies to a node of the view tree, identified by its id.
 */
final class StateChange {
   private final Long value;

   StateChange(Long value) {
      this.value = value;
   }

   Long getValue() {
      return value;
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
