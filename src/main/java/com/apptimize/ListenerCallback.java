/*
 * Turns foreground and background notifications into ServerSyncManager.setInBackground calls; the
 * foreground activity itself is not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Keeps the dashboard connection to the foreground: connects when the app comes to the foreground and closes
 * when the foreground tracker reports it went to the background.
 */
final class ListenerCallback implements ForegroundListener {
   final ServerSyncManager owner;

   ListenerCallback(ServerSyncManager owner) {
      this.owner = owner;
   }

   @Override
   public void onForeground(Activity activity) {
      // Every foreground notification clears the flag, repeated ones included.
      owner.setInBackground(false);
   }

   @Override
   public void onBackground() {
      owner.setInBackground(true);
   }
}
