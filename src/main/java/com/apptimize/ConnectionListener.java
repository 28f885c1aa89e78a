/*
 * Callbacks a socket client drives: the socket opened, one parsed JSON message arrived, the socket
 * closed.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the events of a {@link SocketClient}: the socket opened, a message arrived, the socket closed.
 */
interface ConnectionListener {

   void onOpen();

   void onMessage(JSONObject message);

   void onClose();
}
