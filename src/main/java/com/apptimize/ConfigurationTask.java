/*
 * Copies the updater's configurable properties, validates and trims the copy, and on success
 * merges it under Apptimize.lock. The merge goes into the stored startup properties and, when a
 * runtime exists, into the running runtime's properties.
 */
package com.apptimize;

import android.util.Log;

import java.util.Properties;

/**
 * Applies the updater's configurable properties: checked and trimmed, they become the properties the next setup
 * starts with and, once the SDK runs, are merged into the properties it runs with. An unsupported property is
 * reported as setup reports it, and nothing is applied.
 */
final class ConfigurationTask implements Runnable {
   final ConfigurationUpdater updater;

   ConfigurationTask(ConfigurationUpdater updater) {
      this.updater = updater;
   }

   @Override
   public void run() {
      // Validation works on this fresh copy, so the updater's own map is never handed to
      // validateAndTrim.
      Properties properties = new Properties();
      properties.putAll(updater.configurableProperties);
      try {
         ApptimizeRuntime.validateAndTrim(properties);
      } catch (ConfigurationException exception) {
         Log.e(Apptimize.logTag, exception.getMessage(), exception);
         // A rejected property stops the task before the merge, so neither property set changes.
         return;
      }
      // Holding the lock makes both merges one step for any other code that locks the same object.
      synchronized (Apptimize.lock) {
         Apptimize.configurableProperties.putAll(properties);
         if (Apptimize.runtime != null) {
            Apptimize.runtime.getProperties().putAll(properties);
         }
      }
   }
}
