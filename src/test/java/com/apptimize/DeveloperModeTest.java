/*
 * Tests the developer-mode socket against a local WebSocketServer bound to a free loopback port.
 * startSdk marks the app debuggable, points SdkDefaults.socketUrl at the server and sets the SDK
 * up. It returns the ServerSyncManager's SocketClient, or null when none was made. newClient
 * builds a SocketClient directly, with a listener that records open, each message and close into
 * events. The cases cover connecting and reconnecting after the server stops, no socket with
 * developer mode off, listener order around forceClose, a refused handshake's reconnect timer, and
 * the clipboard checksum check.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
   final List<String> events = new CopyOnWriteArrayList<>();
   /**
    * The port is found free and released before Dash binds it, so a new Dash can bind the same
    * port again after a stop to test reconnecting.
    */
   final int port = freePort();
   final String url = "ws://127.0.0.1:" + port;
   Dash server;
   SocketClient client;

   /** A dashboard on loopback that counts the sockets it accepted. */
   static final class Dash extends WebSocketServer {
      final CountDownLatch started = new CountDownLatch(1);
      final AtomicInteger opened = new AtomicInteger();

      Dash(int port) throws Exception {
         super(new InetSocketAddress("127.0.0.1", port));
         // Reuse lets a restarted server bind the same port while the previous socket still
         // lingers.
         setReuseAddr(true);
         start();
         // The constructor blocks until the server thread has started, so a client connecting
         // right afterwards finds it listening.
         assertTrue(started.await(3, TimeUnit.SECONDS));
      }

      public void onStart() { started.countDown(); }
      public void onOpen(WebSocket c, ClientHandshake h) { opened.incrementAndGet(); }
      public void onClose(WebSocket c, int code, String r, boolean remote) { }
      public void onMessage(WebSocket c, String m) { }
      public void onMessage(WebSocket c, ByteBuffer m) { }
      public void onError(WebSocket c, Exception e) { }
   }

   static int freePort() {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static void await(BooleanSupplier condition) throws Exception {
      // Polls every 10 ms and fails the test once 5 seconds pass without the condition holding.
      long end = System.currentTimeMillis() + 5000;
      while (!condition.getAsBoolean()) {
         assertTrue(System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   static void forgetDebuggable() throws Exception {
      // The static cache is cleared so the next read picks up the flag startSdk sets, and so a
      // later test does not inherit this one's value.
      Field cache = AppEnvironment.class.getDeclaredField("debuggableCache");
      cache.setAccessible(true);
      cache.set(null, null);
   }

   @After
   public void tearDown() throws Exception {
      // forceClose comes first, so the client stays closed instead of trying to reconnect when the
      // server stops below.
      if (client != null) client.forceClose();
      TestSdk.reset();
      forgetDebuggable();
      if (server != null) server.stop(500);
   }

   SocketClient startSdk(ApptimizeOptions options) throws Exception {
      forgetDebuggable();
      // Sets the debuggable flag on the application info; the cache was cleared just above so this
      // value is the one read.
      RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
      SdkDefaults.socketUrl = url;
      TestSdk.setup(Activity.class, options);
      // Creates and resumes an activity under Robolectric after setup.
      Robolectric.buildActivity(Activity.class).setup();
      ServerSyncManager ssm = Apptimize.runtime.getServerSyncManager();
      // Null when setup made no ServerSyncManager, as happens with developer mode disabled.
      return ssm == null ? null : ssm.transport;
   }

   /**
    * Counts log entries under SocketClient.TAG that carry an UnsupportedEncodingException, which
    * is how a failed send shows up in these tests.
    */
   static long failedSends() {
      return ShadowLog.getLogsForTag(SocketClient.TAG).stream()
            .filter(i -> i.throwable instanceof UnsupportedEncodingException).count();
   }

   @Test
   public void debuggableAppTalksToTheDashboardAndReconnects() throws Exception {
      server = new Dash(port);
      client = startSdk(new ApptimizeOptions());
      // Waits for both sides: the client must be in OPEN and the server must have accepted exactly
      // one socket.
      await(() -> client.state == SocketState.OPEN && server.opened.get() == 1);

      // every command name reads "" (hidden strings): "{}" takes the first branch, a reset that refreshes the handler
      Apptimize.runtime.getServerSyncManager().setCommandHandler((CommandHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CommandHandler.class},
            (p, m, a) -> {
               // Records each CommandHandler call as its method name plus its argument count; for
               // example, refresh() becomes refresh0.
               events.add(m.getName() + (a == null ? 0 : a.length));
               return null;
            }));
      server.broadcast("{}");
      await(() -> events.contains("refresh0"));

      // the event reaches send() as the message sendEvent builds ({"":{"":metadata}} with "" keys); gzipCompress's
      // charset name reads "" too, so it stops there and the dashboard gets nothing
      long failed = failedSends();
      Apptimize.track("clicked");
      // Compares against the count taken before tracking, because failures from earlier sends may
      // already be logged.
      await(() -> failedSends() > failed);
      assertTrue(ShadowLog.getLogsForTag("DebugLog").stream().anyMatch(i -> i.msg.equals("[+] {\"\":{\"\":{}}}")));

      // Stopping the server must move the client to WAITING_TO_RECONNECT, and a new Dash on the
      // same port must then receive exactly one reconnect.
      server.stop(500);
      await(() -> client.state == SocketState.WAITING_TO_RECONNECT);
      server = new Dash(port);
      await(() -> client.state == SocketState.OPEN && server.opened.get() == 1);
   }

   @Test
   public void developerModeOffOpensNoSocket() throws Exception {
      server = new Dash(port);
      // With developer mode disabled, startSdk returns null and the server never sees a socket.
      assertNull(startSdk(new ApptimizeOptions().setDeveloperModeDisabled(true)));
      assertEquals(0, server.opened.get());
   }

   SocketClient newClient(String url) {
      client = new SocketClient(url, WebSocketConnection::new,
            new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry()));
      client.setListener(new ConnectionListener() {
         public void onOpen() { events.add("open"); }
         public void onMessage(JSONObject message) { events.add(message.toString()); }
         public void onClose() { events.add("close"); }
      }, false);
      return client;
   }

   @Test
   public void socketOpensHandsOnMessagesAndStaysClosedAfterForceClose() throws Exception {
      server = new Dash(port);
      SocketClient c = newClient(url);
      // A text message that arrives before connect() never reaches the listener: the final events
      // list has no entry for it.
      c.onTextMessage("{\"early\":1}");
      c.connect();
      await(() -> c.state == SocketState.OPEN && events.contains("open"));
      server.broadcast("{\"k\":1}");
      await(() -> events.contains("{\"k\":1}"));
      c.forceClose();
      await(() -> events.contains("close"));
      // Firing the reconnect timer after forceClose leaves the state CLOSED, and the server still
      // counts only one socket.
      c.onTimerFired();
      assertEquals(SocketState.CLOSED, c.state);
      assertEquals(List.of("open", "{\"k\":1}", "close"), events);
      assertEquals(1, server.opened.get());
   }

   /** The live threads that were not in {@code before} and are of the given kind. */
   static Set<Thread> threadsSince(Set<Thread> before, Predicate<Thread> kind) {
      Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
      // Set difference, then filter: for example, with before {main} and now {main, T1, T2} where
      // only T2 matches, the result is {T2}.
      threads.removeAll(before);
      threads.removeIf(kind.negate());
      return threads;
   }

   /** A refused handshake waits to reconnect, and the reconnect ends its timer's thread; close() reconnects. */
   @Test
   public void refusedHandshakeWaitsToReconnectAndCloseReconnects() throws Exception {
      // No server is running yet, so the handshake is refused and the client goes to
      // WAITING_TO_RECONNECT.
      SocketClient c = newClient(url);
      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      c.connect();
      await(() -> c.state == SocketState.WAITING_TO_RECONNECT && events.contains("close"));
      // the refused attempt can retry more than once (on its error and on its disconnect), each retry replacing the
      // timer: wait until the attempt's thread has ended and one new timer thread is left, and take that one
      await(() -> threadsSince(before, t -> t.getName().startsWith("WebSocketConnectReadThread")).isEmpty());
      // Matches the JDK's java.util.Timer worker thread by its class name, because that class is
      // not public.
      Predicate<Thread> timer = t -> t.getClass().getName().equals("java.util.TimerThread");
      await(() -> threadsSince(before, timer).size() == 1);
      Thread reconnectTimer = threadsSince(before, timer).iterator().next();
      server = new Dash(port);
      // Triggers the reconnect by hand instead of waiting for the timer; the successful reconnect
      // must then end the timer's thread.
      c.onTimerFired();
      await(() -> c.state == SocketState.OPEN);
      await(() -> !reconnectTimer.isAlive());
      // Unlike forceClose, close() leads back to WAITING_TO_RECONNECT.
      c.close();
      await(() -> c.state == SocketState.WAITING_TO_RECONNECT);
   }

   @Test
   public void verifyAndSyncChecksTheClipboardKey() {
      Application app = RuntimeEnvironment.getApplication();
      SdkSettings clip = new SdkSettings();
      String[] checksums = {"0123456789a", "0123456789acXYZ", "0123456789abXYZ"};
      // verifyAndSync returns false for every one of the three checksums, whether or not it
      // matches the key.
      for (String checksum : checksums) {
         clip.appKey = checksum;
         assertFalse(AppEnvironment.verifyAndSync(app, "key-0123456789ab", clip, null, null));
      }
      // only the matching checksum is sent for checking (no check URL here, so it is not verified)
      assertEquals(1, ShadowLog.getLogsForTag(KeyVerifierTask.class.getSimpleName()).size());
   }
}
