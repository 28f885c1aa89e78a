/*
 * Answers whether the device lacks a connected network by asking the system's ConnectivityManager.
 * If the constructor's options turn the check off, it always reports online.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is offline, so that requests and image fetches are not tried without a network.
 */
final class NetworkMonitor {
   private static final String TAG = NetworkMonitor.class.getSimpleName();

   private final Context context;
   private final boolean checkConnectivity;

   /**
    * @param networkOptions Boolean.FALSE to take the network as always there; null or TRUE to ask the system
    */
   NetworkMonitor(Context context, Object networkOptions, ReentrantTaskRunner taskRunner) {
      // The application context is kept so that the monitor does not hold an activity alive.
      this.context = context.getApplicationContext();
      // Only Boolean.FALSE disables the check. Null, TRUE or any other object keeps it on.
      this.checkConnectivity = !Boolean.FALSE.equals(networkOptions);
   }

   /** @return true when no network is connected */
   boolean isOffline() {
      if (!checkConnectivity) {
         return false;
      }
      try {
         ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         if (manager == null) {
            // Without the service the network is taken as present, so requests are still tried.
            return false;
         }
         NetworkInfo info = manager.getActiveNetworkInfo();
         // Having no active network at all counts as offline, and so does a network that is not
         // connected.
         return info == null || !info.isConnected();
      } catch (SecurityException e) {
         // without the network-state permission the network is taken as there
         Logger.debug(TAG, String.valueOf(e));
         return false;
      }
   }
}
