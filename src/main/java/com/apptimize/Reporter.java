/*
 * Methods are looked up by name in a private copy of the binder's map. Each is wrapped in a Call
 * runnable and posted to the ConfigRegistry; the Call's run invokes the method reflectively on
 * target. invoke reaches one named method, while schedule reaches all of them with the same
 * arguments after a delay. Failures never reach the caller; they are logged when the Call runs.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the methods a {@link MethodBinder} bound, on the SDK executor thread: calls made from other threads are
 * handed over to it.
 */
final class Reporter {
   private static final String TAG = Reporter.class.getSimpleName();

   private final Object target;
   private final ConfigRegistry registry;
   private final Map<String, Method> methods;

   Reporter(Object target, ConfigRegistry registry, Map<String, Method> methods) {
      this.target = target;
      this.registry = registry;
      // Copied and then wrapped, so later changes to the map passed in do not change which methods
      // are bound.
      this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
   }

   /**
    * Runs the method bound under the given name with the given arguments on the executor thread.
    */
   void invoke(final String name, final Object... args) {
      final Method method = methods.get(name);
      if (method == null) {
         Logger.error(TAG, "no method bound as " + name);
         return;
      }
      registry.post(new Call(method, args));
   }

   /**
    * Runs every bound method with the given arguments on the executor thread once the delay has passed.
    */
   void schedule(long delayMs, Object... args) {
      for (Method method : methods.values()) {
         registry.postDelayed(new Call(method, args), delayMs);
      }
   }

   private final class Call implements Runnable {
      private final Method method;
      private final Object[] args;

      Call(Method method, Object[] args) {
         this.method = method;
         this.args = args;
      }

      @Override
      public void run() {
         try {
            // The args array is used as it was passed, not copied. InvocationTargetException is
            // logged with its cause, which is the exception the bound method itself threw.
            method.invoke(target, args);
         } catch (IllegalAccessException e) {
            Logger.error(TAG, method.getName(), e);
         } catch (IllegalArgumentException e) {
            Logger.error(TAG, method.getName(), e);
         } catch (InvocationTargetException e) {
            Logger.error(TAG, method.getName(), e.getCause());
         }
      }
   }
}
