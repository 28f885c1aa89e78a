/*
 * A component implementing this exposes a checksum of its state, hooks for resume and pause, and a
 * flush step.
 */
package com.apptimize;

/**
 * A component whose state is kept in sync across the app's processes.
 */
interface SyncService {

   /** checksum of the current state, compared between processes */
   long checksum();

   void onResume();

   void onPause();

   /** sends the current checksum to the other processes */
   void flush();
}
