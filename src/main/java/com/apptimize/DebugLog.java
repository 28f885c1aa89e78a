/*
 * Static logging helpers that start each debug message with [+] or [-], depending on whether the
 * dashboard socket was last marked connected.
 */
package com.apptimize;

import android.util.Log;

/**
 * Debug log of the pairing session with the dashboard: unlike {@link Logger} it takes no tag, and it notes
 * whether the dashboard socket is connected.
 */
final class DebugLog {

   /** Whether this is a debug build: enables the extra checks such as {@code CryptoUtil.checkSerializable}. */
   static final boolean DEBUG = false;

   private static final String TAG = DebugLog.class.getSimpleName();

   /**
    * Volatile, so a mark made on one thread shows in the next message logged on another thread.
    */
   private static volatile boolean connected;

   private DebugLog() {
   }

   static void log(String message) {
      Log.d(TAG, prefix() + message);
   }

   static void log(String message, Object value) {
      Log.d(TAG, prefix() + message + value);
   }

   static void info(String message, Object view) {
      // The value is joined to the message with a space, using its toString.
      Log.i(TAG, prefix() + message + ' ' + view);
   }

   static void markConnected() {
      connected = true;
      // Logs the prefix alone, so the log records the change of state.
      Log.d(TAG, prefix());
   }

   static void markDisconnected() {
      connected = false;
      Log.d(TAG, prefix());
   }

   private static String prefix() {
      return connected ? "[+] " : "[-] ";
   }
}
