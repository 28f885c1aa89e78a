/*
 * Forwards each connection event one-to-one to the SocketClient it holds. A disconnect becomes
 * scheduleRetry and an error becomes fail, so the retry and failure policy stays entirely in the
 * client.
 */
package com.apptimize;

/**
 * Hands the events of a {@link WebSocketConnection} to its {@link SocketClient}.
 */
final class WebSocketCallbacks {
   final SocketClient client;

   WebSocketCallbacks(SocketClient client) {
      this.client = client;
   }

   /** The handshake completed: the socket is open. */
   void onOpen() {
      client.onOpen();
   }

   void onTextMessage(String message) {
      client.onTextMessage(message);
   }

   void onBinaryMessage(byte[] message) {
      client.onBinaryMessage(message);
   }

   /** The connection ended (or never came up): the client decides whether to retry. */
   void onDisconnect(int code, String reason) {
      client.scheduleRetry(code, reason);
   }

   /** A read, write or handshake failure. */
   void onError(Exception exception) {
      client.fail(exception);
   }
}
