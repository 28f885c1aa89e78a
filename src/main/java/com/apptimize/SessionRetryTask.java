/*
 * Asks for the dashboard session again when fired, but only while the client is still in the
 * CONNECTING state.
 */
package com.apptimize;

/**
 * Runs when the socket client's retry timer fires: asks the SDK executor again for the dashboard session.
 */
final class SessionRetryTask implements Runnable {
   final SocketClient client;

   SessionRetryTask(SocketClient client) {
      this.client = client;
   }

   @Override
   public void run() {
      // Checking the state under the client's lock keeps a late retry from running after another
      // thread has moved the client to a different state.
      synchronized (client) {
         if (client.state == SocketState.CONNECTING) {
            client.requestSession();
         }
      }
   }
}
