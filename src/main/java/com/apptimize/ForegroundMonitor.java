/*
 * Pairs a foreground query with listener registration for changes to it.
 */
package com.apptimize;

/**
 * Tells whether the host app is in the foreground and whom to call when that changes.
 */
interface ForegroundMonitor {
   void addListener(ForegroundListener listener);

   boolean isForeground();
}
