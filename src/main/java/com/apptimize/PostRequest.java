/*
 * A JsonApiRequest that carries a body to post and is named after this class.
 */
package com.apptimize;

/**
 * Posts a body to a URL and parses the JSON answer as {@link JsonApiRequest} does.
 */
final class PostRequest extends JsonApiRequest {

   PostRequest(ApiClient apiClient, String url, String body) {
      super(apiClient, url, null);
      // The fields are set after super, with the URL repeated and the body given here.
      this.url = url;
      this.body = body;
      this.name = PostRequest.class.getSimpleName();
   }
}
