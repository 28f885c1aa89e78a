/*
 * Collects reflective Methods by name for one target, then hands the target, the registry and the
 * collected map to a new Reporter.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds named methods (private ones too) of a target so that a {@link Reporter} can run them on the SDK executor
 * thread.
 */
final class MethodBinder {
   private final Object target;
   private final Map<String, Method> methods = new HashMap<String, Method>();

   MethodBinder(Object target) {
      this.target = target;
   }

   MethodBinder addMethod(String name, Method method) {
      // setAccessible lets private methods be invoked later; a second method added under the same
      // name replaces the first.
      method.setAccessible(true);
      methods.put(name, method);
      return this;
   }

   Reporter build(ConfigRegistry registry) {
      return new Reporter(target, registry, methods);
   }
}
