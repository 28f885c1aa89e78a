/*
 * Static registry of declared variables keyed by name, locked on the class for every access.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app declared, by name (a name may be declared with several types).
 */
final class VariableRegistry {
   private static final Map<String, List<ApptimizeVar<?>>> variables = new HashMap<String, List<ApptimizeVar<?>>>();

   private VariableRegistry() {
   }

   /** Records a declared variable. */
   static synchronized void register(ApptimizeVar<?> var) {
      // Registering the same variable twice stores it twice; entries are never removed.
      String name = VariableUtils.getName(var);
      List<ApptimizeVar<?>> declared = variables.get(name);
      if (declared == null) {
         declared = new ArrayList<ApptimizeVar<?>>();
         variables.put(name, declared);
      }
      declared.add(var);
   }

   /** A copy of the declared variables, by name. */
   static synchronized Map getVariables() {
      // The map and its lists are copied under the lock, so callers can iterate without holding
      // it; the ApptimizeVar objects themselves are shared.
      Map<String, List<ApptimizeVar<?>>> copy = new HashMap<String, List<ApptimizeVar<?>>>();
      for (Map.Entry<String, List<ApptimizeVar<?>>> entry : variables.entrySet()) {
         copy.put(entry.getKey(), new ArrayList<ApptimizeVar<?>>(entry.getValue()));
      }
      return copy;
   }
}
