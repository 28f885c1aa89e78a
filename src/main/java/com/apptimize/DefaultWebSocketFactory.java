/*
 * Factory that builds a new WebSocketConnection on every create call, passing the URI, callbacks
 * and protocols through unchanged.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Opens the dashboard websocket for the socket client that the initializer builds in developer mode.
 */
final class DefaultWebSocketFactory implements WebSocketFactory {
   final SdkInitializer initializer;

   DefaultWebSocketFactory(SdkInitializer initializer) {
      this.initializer = initializer;
   }

   @Override
   public WebSocketConnection create(URI uri, WebSocketCallbacks listener, List<String> protocols) {
      return new WebSocketConnection(uri, listener, protocols);
   }
}
