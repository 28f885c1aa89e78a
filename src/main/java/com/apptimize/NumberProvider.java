/*
 * Turns an attribute's value into a number for a Condition's comparisons.
 */
package com.apptimize;

/** Takes a Condition's value from the named attribute, as a number (null if it is none). */
class NumberProvider extends ValueProvider {
   NumberProvider(String name) {
      super(name);
   }

   @Override
   protected Object resolve(ConfigSnapshot snapshot) {
      Object value = this.lookupAttribute(snapshot);
      if (value instanceof Number) {
         // Numbers pass through unchanged, so an Integer stays an Integer.
         return value;
      }
      if (value instanceof String) {
         try {
            // Text is parsed as a double: "3.5" gives 3.5, while "abc" fails and gives null. Any
            // other type, or a missing attribute, also gives null.
            return Double.valueOf((String) value);
         } catch (NumberFormatException e) {
            return null;
         }
      }
      return null;
   }
}
