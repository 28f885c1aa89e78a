/*
 * Holds a behaviour name and its boxed Long value, which may be null, exactly as given.
 */
package com.apptimize;

/**
 * A behaviour bound to a node of the view tree: its name says when it fires (on attach, on detach), its value is
 * the id reported when it does.
 */
final class Behavior {
   private final String name;
   private final Long value;

   Behavior(String name, Long value) {
      this.name = name;
      this.value = value;
   }

   String getName() {
      return name;
   }

   Long getValue() {
      return value;
   }
}
