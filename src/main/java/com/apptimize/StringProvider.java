/*
 * Looks up the named attribute in a snapshot and turns any non-null value that is not a string
 * into its toString text; null and strings pass through unchanged.
 */
package com.apptimize;

/** Takes a Condition's value from the named attribute, as text. */
class StringProvider extends ValueProvider {
   StringProvider(String name) {
      super(name);
   }

   @Override
   protected Object resolve(ConfigSnapshot snapshot) {
      Object value = this.lookupAttribute(snapshot);
      if (value == null || value instanceof String) {
         return value;
      }
      return value.toString();
   }
}
