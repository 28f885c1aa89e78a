package com.apptimize;

/**
 * States of the dashboard socket held by {@link SocketClient}.
 * CLOSED -> connect() -> CONNECTING -> (executor grants the session) -> HANDSHAKING -> OPEN;
 * a lost connection goes to WAITING_TO_RECONNECT and back to HANDSHAKING after the retry delay;
 * close() goes through CLOSING, forceClose() straight to CLOSED.
 */
enum SocketState {
   CLOSED,
   CONNECTING,
   HANDSHAKING,
   OPEN,
   CLOSING,
   WAITING_TO_RECONNECT
}
