/*
 * Sends keyChecksum to the URL in SdkDefaults.keyCheckUrl with one synchronous request, and
 * records the outcome in the shared verified flag.
 */
package com.apptimize;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the app key checksum the developer copied to the clipboard with the server (the pairing check URL is
 * the setting {@code SdkDefaults.keyCheckUrl}); sets {@code verified} when the server accepts it.
 */
final class KeyVerifierTask implements Runnable {
   private static final String TAG = KeyVerifierTask.class.getSimpleName();

   final String keyChecksum;
   final ApiClient apiClient;
   final Context context;
   final ReentrantTaskRunner runner;
   final AtomicBoolean verified;

   KeyVerifierTask(String keyChecksum, ApiClient apiClient, Context context, ReentrantTaskRunner runner,
                   AtomicBoolean verified) {
      this.keyChecksum = keyChecksum;
      this.apiClient = apiClient;
      this.context = context;
      this.runner = runner;
      this.verified = verified;
   }

   @Override
   public void run() {
      String url = SdkDefaults.keyCheckUrl;
      // Without a URL the task only logs, and verified keeps whatever value it had.
      if (url == null) {
         Logger.info(TAG, "No key check URL set");
         return;
      }
      HttpURLConnection connection = apiClient.requestSync(url, keyChecksum);
      // Success means only that requestSync returned a connection; a null connection sets verified
      // back to false, and the response body is not read here.
      verified.set(connection != null);
   }
}
