/*
 * A request that stores the URL, the auth token as its key and its class name as its name; the
 * response body is read to the end and discarded, so the result is always null.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A GET whose answer matters only through its connection (status and headers): the body is read and dropped.
 */
final class SyncRequest extends ApiRequest<Void> {

   SyncRequest(ApiClient apiClient, String url, String authToken) {
      super(apiClient, null);
      this.url = url;
      this.key = authToken;
      this.name = SyncRequest.class.getSimpleName();
   }

   @Override
   Void parseResponse(InputStream input) throws IOException {
      CryptoUtil.readAll(input);
      return null;
   }
}
