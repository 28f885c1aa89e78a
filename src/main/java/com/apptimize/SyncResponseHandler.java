/*
 * Writes the connection into the shared AtomicReference only on success; the offline, not-modified
 * and error outcomes do nothing, so the caller sees either the successful connection or whatever
 * the reference held before.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful {@link SyncRequest} so that {@link ApiClient#requestSync} can return it;
 * on any other outcome the reference stays null.
 */
final class SyncResponseHandler implements ResponseHandler<Void> {
   private final ApiClient apiClient;
   private final AtomicReference<HttpURLConnection> result;

   SyncResponseHandler(ApiClient apiClient, AtomicReference<HttpURLConnection> result) {
      this.apiClient = apiClient;
      this.result = result;
   }

   @Override
   public void onOffline() {
      // no connection to hand back
   }

   @Override
   public void onNotModified() {
      // no connection to hand back
   }

   @Override
   public void onSuccess(Void response, HttpURLConnection connection) {
      // set replaces any earlier value, so only the connection of the last success is kept.
      result.set(connection);
   }

   @Override
   public void onError() {
      // no connection to hand back
   }
}
