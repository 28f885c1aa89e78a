package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Posts a body to a URL and parses the JSON answer.
 */
final class PostRequest extends ApiRequest<JSONObject> {
   private final ApiClient apiClient;

   PostRequest(ApiClient apiClient, String url, String body) {
      super(apiClient, body);
      this.apiClient = apiClient;
      this.url = url;
      this.name = PostRequest.class.getSimpleName();
   }

   @Override
   JSONObject parseResponse(InputStream input) throws IOException {
      try {
         return apiClient.client.parse(input);
      } catch (ResponseParseException e) {
         if (Build.VERSION.SDK_INT > 8) {
            throw IoExceptions.wrap(e);
         }
         throw new IOException();
      }
   }
}
