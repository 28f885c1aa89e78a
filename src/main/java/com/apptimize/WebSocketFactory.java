/*
 * Lets a SocketClient build its connection through a pluggable supplier; the tests pass
 * WebSocketConnection::new.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Makes the websocket connection a {@link SocketClient} talks to the dashboard over.
 */
interface WebSocketFactory {
   WebSocketConnection create(URI uri, WebSocketCallbacks listener, List<String> protocols);
}
