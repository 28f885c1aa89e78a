/*
 * Has one static hook that writes the class's simple name as a debug log entry; the class cannot
 * be instantiated.
 */
package com.apptimize;

/**
 * Notes in the debug log that the dashboard declared the developer session ready.
 */
final class SyncState {
   private static final String TAG = SyncState.class.getSimpleName();

   private SyncState() {
   }

   /** The dashboard is ready for the queued console messages. */
   static void onReady() {
      DebugLog.log(TAG);
   }
}
