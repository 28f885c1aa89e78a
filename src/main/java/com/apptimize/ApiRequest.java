/*
 * Describes one call that ApiClient executes. The fields give the target, auth key, log name and
 * body, and each subclass turns the response stream into its own result type T.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request {@link ApiClient} executes: where it goes ({@link #url}), its auth key, a name for the log, and a body
 * that makes it a POST when not null. Subclasses parse the response.
 *
 * @param <T> the type of the parsed response
 */
abstract class ApiRequest<T> {
   String url;
   String key;
   String name;
   String body;

   ApiRequest(ApiClient apiClient, String body) {
      this.body = body;
   }

   /**
    * @return the response parsed from the body of a successful request
    */
   abstract T parseResponse(InputStream input) throws IOException;
}
