/*
 * One instance per replicated component, known by name. Local changes go out through invoke, which
 * only forwards the op, checksum and arguments to ConfigRegistry.sendUpdate. Incoming changes go
 * through apply, which finds the Method registered for the op and hands its reflective call on
 * target to registry.execute. sync broadcasts only a checksum under the component's name.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Replicates the operations of a {@link SyncService} between the app's processes: an operation applied here is
 * sent on by name with its arguments and the checksum it left; an operation from another process is replayed on
 * the target through the method registered under its name (see {@link ProxyBuilder}).
 */
final class ScriptInvoker {
   private static final String TAG = ScriptInvoker.class.getSimpleName();

   private final SyncService target;
   private final ConfigRegistry registry;
   private final String name;
   private final Map<String, Method> methods;

   ScriptInvoker(SyncService target, ConfigRegistry registry, String name, Map<String, Method> methods) {
      this.target = target;
      this.registry = registry;
      this.name = name;
      this.methods = methods;
   }

   /** Sends an operation already applied to the target, with the target's checksum after it, to the other processes. */
   void invoke(String op, long checksum, Object... args) {
      registry.sendUpdate(name, op, checksum, args);
   }

   /** Replays an operation of another process on the target; returns the target's checksum after it. */
   long apply(final String op, final Object[] args) {
      final Method method = methods.get(op);
      // An unknown op is logged and skipped, but the current checksum is still returned.
      if (method == null) {
         Logger.error(TAG, name + " " + op);
      } else {
         registry.execute(new Runnable() {
            @Override
            public void run() {
               try {
                  method.invoke(target, args);
               } catch (IllegalAccessException e) {
                  Logger.error(TAG, name + " " + op, e);
               } catch (InvocationTargetException e) {
                  // Logs the exception the replayed method threw, rather than its reflective
                  // wrapper.
                  Logger.error(TAG, name + " " + op, e.getCause());
               } catch (IllegalArgumentException e) {
                  Logger.error(TAG, name + " " + op, e);
               }
            }
         });
      }
      // Read right after the call is handed to registry.execute, so it includes the replayed
      // operation only if execute ran it before returning.
      return target.checksum();
   }

   /** Sends the target's checksum to the other processes. */
   void sync(long checksum) {
      registry.broadcast(name, checksum);
   }

   /** the replicated component */
   SyncService getStore() {
      return target;
   }

   String getName() {
      return name;
   }
}
