/*
 * Resolves a Boolean for a name, where a toggle wins over an attribute of the same name.
 */
package com.apptimize;

import java.util.Map;

/** Takes a Condition's value from the named setting (toggle), else from the named attribute, as a Boolean. */
class BooleanProvider extends ValueProvider {
   BooleanProvider(String name) {
      super(name);
   }

   @Override
   protected Object resolve(ConfigSnapshot snapshot) {
      Map<String, Boolean> toggles = snapshot.getToggles();
      if (toggles != null && this.name != null && toggles.containsKey(this.name)) {
         return toggles.get(this.name);
      }
      Object value = this.lookupAttribute(snapshot);
      // A non-Boolean attribute gives null rather than being converted; for example, the string
      // "true" resolves to null.
      return value instanceof Boolean ? value : null;
   }
}
