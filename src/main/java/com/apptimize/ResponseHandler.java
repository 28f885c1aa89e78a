package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of an {@link ApiRequest}: exactly one of these is called per request.
 *
 * @param <T> the type of the parsed response
 */
interface ResponseHandler<T> {
   /** The device is offline: nothing was sent. */
   void onOffline();

   /** The server answered 304: what the client has is current. */
   void onNotModified();

   /** The server answered 200 with the given parsed response. */
   void onSuccess(T response, HttpURLConnection connection);

   /** The request failed or the server answered with another status. */
   void onError();
}
