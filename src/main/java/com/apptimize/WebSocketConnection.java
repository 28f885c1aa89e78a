/*
 * Wraps a Java-WebSocket client so the SDK can reconnect by starting a fresh Client for each
 * attempt while ignoring events from earlier attempts. connect() swaps the current Client under
 * the object lock, and every Client callback first checks isCurrent. A stale attempt that opens is
 * closed, and its messages, closes and errors are dropped. The current Client publishes its socket
 * in the volatile field. send() checks that field, frames the message with its own Draft_6455, and
 * queues the bytes on a single daemon writer thread. onClose clears the socket only while holding
 * writeLock.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Role;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * The websocket to the dashboard, over Java-WebSocket's client: one client per connection attempt. Events go to
 * the {@link WebSocketCallbacks}; outgoing binary messages are framed here and written to the socket in order by
 * {@link FrameWriter}s on a writer thread of their own.
 */
final class WebSocketConnection {
   /** Held while a frame is written, so that frames go out whole and in order. */
   final Object writeLock = new Object();
   /** The connected socket, or null while the connection is not open. */
   volatile Socket socket;
   /** Receives the connection's events, and the failures of frame writes. */
   final WebSocketCallbacks callbacks;

   private final URI uri;
   private final List<String> protocols;
   private final Draft_6455 framer;
   /**
    * A single-thread executor runs FrameWriters one at a time in submission order, so messages
    * never interleave; its daemon thread does not keep the JVM alive.
    */
   private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
         Thread thread = new Thread(runnable, WebSocketConnection.class.getSimpleName());
         thread.setDaemon(true);
         return thread;
      }
   });
   private Client client;

   WebSocketConnection(URI uri, WebSocketCallbacks listener, List<String> protocols) {
      this.uri = uri;
      this.callbacks = listener;
      // Copied, so later changes to the caller's list do not alter the protocols offered on each
      // reconnect.
      this.protocols = new ArrayList<String>(protocols);
      this.framer = newDraft();
      // This draft only builds outgoing frames and is never used for a handshake; the client role
      // makes the library mask those frames, as the protocol requires of clients.
      this.framer.setParseMode(Role.CLIENT);
   }

   /**
    * Starts a new connection attempt; the outcome arrives at the callbacks.
    */
   synchronized void connect() {
      Client previous = client;
      // The new Client is installed before the old one is closed, so the old one's close callback
      // already fails isCurrent and never reaches the callbacks as a disconnect.
      client = new Client(uri, newDraft());
      if (previous != null) {
         previous.close();
      }
      client.connect();
   }

   /**
    * Closes the current connection, if any; the callbacks hear of it when it has closed.
    */
   synchronized void close() {
      if (client != null) {
         client.close();
      }
   }

   /**
    * Sends one binary message.
    *
    * @throws IOException when the connection is not open
    */
   void send(byte[] message) throws IOException {
      // The check is only a snapshot, because the socket can close right after it; a later failure
      // of the frame write goes to the callbacks through the FrameWriter.
      if (socket == null) {
         throw new IOException("websocket not open");
      }
      // With fin set to true, the whole message becomes binary frames; each frame is serialized
      // and the bytes are concatenated, so the writer gets one buffer per message.
      List<Framedata> frames = framer.createFrames(ByteBuffer.wrap(message), true);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Framedata frame : frames) {
         ByteBuffer bytes = framer.createBinaryFrame(frame);
         // Copies only the buffer's unread region, honoring both its array offset and its
         // position.
         out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
      }
      writer.execute(new FrameWriter(this, out.toByteArray()));
   }

   private Draft_6455 newDraft() {
      // With no protocols, the default draft offers none; otherwise each name is offered as a
      // subprotocol, with no extensions.
      if (protocols.isEmpty()) {
         return new Draft_6455();
      }
      List<IProtocol> offered = new ArrayList<IProtocol>();
      for (String protocol : protocols) {
         offered.add(new Protocol(protocol));
      }
      return new Draft_6455(Collections.<IExtension>emptyList(), offered);
   }

   /**
    * Synchronized with connect(), so a callback is compared against the Client that connect()
    * installed last.
    */
   private synchronized boolean isCurrent(Client attempt) {
      return attempt == client;
   }

   private final class Client extends WebSocketClient {
      Client(URI uri, Draft_6455 draft) {
         super(uri, draft);
         // Zero turns off the library's lost-connection ping check, so a quiet connection is not
         // dropped by it.
         setConnectionLostTimeout(0);
      }

      @Override
      public void onOpen(ServerHandshake handshake) {
         if (!isCurrent(this)) {
            // A stale attempt that still opened is shut down here and never publishes its socket.
            close();
            return;
         }
         socket = getSocket();
         callbacks.onOpen();
      }

      @Override
      public void onMessage(String message) {
         if (isCurrent(this)) {
            callbacks.onTextMessage(message);
         }
      }

      @Override
      public void onMessage(ByteBuffer message) {
         if (isCurrent(this)) {
            // Copies the buffer's remaining bytes into an array that the callbacks can keep.
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            callbacks.onBinaryMessage(bytes);
         }
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {
         if (isCurrent(this)) {
            // Cleared under writeLock, so this waits for any frame currently being written to
            // finish before the socket is dropped.
            synchronized (writeLock) {
               socket = null;
            }
            callbacks.onDisconnect(code, reason);
         }
      }

      @Override
      public void onError(Exception exception) {
         if (isCurrent(this)) {
            callbacks.onError(exception);
         }
      }
   }
}
