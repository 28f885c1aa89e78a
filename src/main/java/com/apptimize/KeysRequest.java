/*
 * Reads the whole response as UTF-8 text, parses it as a JSON array and returns its elements as
 * strings in a read-only set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches a set of keys: the answer is a JSON array of strings.
 */
final class KeysRequest extends ApiRequest<Set<String>> {

   KeysRequest(ApiClient apiClient, String url) {
      // The base constructor gets null as its second argument; the URL and the log name are set on
      // inherited fields instead.
      super(apiClient, null);
      this.url = url;
      this.name = KeysRequest.class.getSimpleName();
   }

   @Override
   Set<String> parseResponse(InputStream input) throws IOException {
      try {
         JSONArray array = new JSONArray(new String(CryptoUtil.readAll(input), Charset.forName("UTF-8")));
         Set<String> keys = new HashSet<String>();
         // Duplicate strings collapse into one entry, and an empty array gives an empty set.
         for (int i = 0; i < array.length(); i++) {
            keys.add(array.getString(i));
         }
         return Collections.unmodifiableSet(keys);
      } catch (JSONException e) {
         throw IoExceptions.wrap(e);
      }
   }
}
