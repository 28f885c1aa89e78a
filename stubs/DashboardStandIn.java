/*
 * A stand-in for the dashboard server, for trying the SDK's developer mode by hand. It is not the dashboard:
 * it listens on 127.0.0.1 on the port given as its argument, accepts the SDK's websocket, prints each message
 * the SDK sends (gunzipped when gzipped), and sends each line typed on its standard input to the connected
 * SDK(s) as a text message. Point the SDK at it with the setting SdkDefaults.socketUrl = "ws://127.0.0.1:<port>".
 *
 * Run with Java's single-file source launcher against the Java-WebSocket jar (and slf4j-api, which it uses):
 *   java -cp <Java-WebSocket-1.6.0.jar>:<slf4j-api.jar> stubs/DashboardStandIn.java 8123
 */

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DashboardStandIn extends WebSocketServer {

   DashboardStandIn(int port) {
      super(new InetSocketAddress("127.0.0.1", port));
      setReuseAddr(true);
   }

   @Override
   public void onStart() {
      System.out.println("listening on ws://127.0.0.1:" + getPort());
   }

   @Override
   public void onOpen(WebSocket socket, ClientHandshake handshake) {
      System.out.println("connected: " + socket.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor());
   }

   @Override
   public void onClose(WebSocket socket, int code, String reason, boolean remote) {
      System.out.println("closed: " + socket.getRemoteSocketAddress() + " code " + code + " " + reason);
   }

   @Override
   public void onMessage(WebSocket socket, String message) {
      System.out.println("text: " + message);
   }

   @Override
   public void onMessage(WebSocket socket, ByteBuffer message) {
      byte[] bytes = new byte[message.remaining()];
      message.get(bytes);
      if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
         try {
            System.out.println("gzip: " + new String(gunzip(bytes), StandardCharsets.UTF_8));
            return;
         } catch (IOException e) {
            System.out.println("bad gzip (" + e + "), raw follows");
         }
      }
      System.out.println("binary: " + new String(bytes, StandardCharsets.UTF_8));
   }

   @Override
   public void onError(WebSocket socket, Exception exception) {
      System.out.println("error: " + exception);
   }

   private static byte[] gunzip(byte[] bytes) throws IOException {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      }
   }

   public static void main(String[] args) throws Exception {
      if (args.length != 1) {
         System.err.println("usage: DashboardStandIn <port>");
         System.exit(2);
      }
      DashboardStandIn server = new DashboardStandIn(Integer.parseInt(args[0]));
      server.start();
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while ((line = stdin.readLine()) != null) {
         if (line.isEmpty()) {
            continue;
         }
         int count = server.getConnections().size();
         server.broadcast(line);
         System.out.println("sent to " + count + ": " + line);
      }
      server.stop(1000);
   }
}
