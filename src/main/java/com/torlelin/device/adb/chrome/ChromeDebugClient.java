package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Client of the browser debugging protocol on a forwarded port of the device: the tab list comes
 * from the port's /json page, and commands go as JSON over a WebSocket to the current tab. Every
 * connection is opened through the given SocketChannelFactory.
 */
public class ChromeDebugClient {
   private static final Logger _log = Logger.getLogger(ChromeDebugClient.class);
   private static final SecureRandom random = new SecureRandom();
   private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)\r\ncontent-length:\\s*(\\d+)");

   private final String host;
   private final int port;
   private final SocketChannelFactory socketFactory;
   private final long commandTimeout;
   private final AtomicInteger nextId = new AtomicInteger(1);
   private final Gson gson = new Gson();

   private SocketChannel channel;
   private InputStream in;
   private OutputStream out;
   private String activeTabId;

   public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory, long commandTimeout) {
      this.host = host;
      this.port = port;
      this.socketFactory = socketFactory;
      this.commandTimeout = commandTimeout;
      List<JsonObject> tabs = listTabs();
      if (tabs.isEmpty()) {
         throw new IllegalStateException("No browser tab is open on " + host + ":" + port);
      }
      connectTab(tabs.get(0));
   }

   public int getPort() {
      return port;
   }

   public void navigate(String url) {
      JsonObject params = new JsonObject();
      params.addProperty("url", url);
      send("Page.navigate", params, commandTimeout);
   }

   /**
    * Evaluates the script in the current tab and returns its value as text; a script that throws
    * gives a RuntimeException with the script's error.
    */
   public String executeJavaScript(String script, long timeoutMillis) {
      JsonObject params = new JsonObject();
      params.addProperty("expression", script);
      params.addProperty("returnByValue", true);
      Message message = gson.fromJson(send("Runtime.evaluate", params, timeoutMillis), Message.class);
      if (message.getResult() == null || message.getResult().getResult() == null) {
         return null;
      }
      if (message.getResult().isWasThrown()) {
         throw new RuntimeException(message.getResult().getResult().getDescription());
      }
      return message.getResult().getResult().getValue();
   }

   /**
    * Polls the document's readyState until it is "complete"; false when the time runs out.
    */
   public boolean waitForPageToLoad(long timeoutMillis) {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (System.currentTimeMillis() < end) {
         try {
            if ("complete".equals(executeJavaScript("document.readyState", Math.max(1, end - System.currentTimeMillis())))) {
               return true;
            }
         } catch (RuntimeException e) {
            _log.debug("Page state not available yet: " + e.getMessage());
         }
         try {
            Thread.sleep(200);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
         }
      }
      return false;
   }

   public boolean isCurrentTabActive(int ttl) {
      try {
         return executeJavaScript("1", ttl) != null;
      } catch (RuntimeException e) {
         return false;
      }
   }

   public String getActiveTabId() {
      return activeTabId;
   }

   public List<String> getTabIdList() {
      List<String> ids = new ArrayList<String>();
      for (JsonObject tab : listTabs()) {
         ids.add(tab.get("id").getAsString());
      }
      return ids;
   }

   /**
    * Brings the tab to the front and sends the following commands to it; false when no such tab
    * is open.
    */
   public boolean switchToTab(String tabId) {
      for (JsonObject tab : listTabs()) {
         if (tab.get("id").getAsString().equals(tabId)) {
            httpGet("/json/activate/" + tabId);
            connectTab(tab);
            return true;
         }
      }
      return false;
   }

   public synchronized void close() {
      if (channel == null) {
         return;
      }
      try {
         if (out != null) {
            writeFrame(0x8, new byte[0]);
         }
      } catch (IOException e) {
         _log.debug("Close frame not sent: " + e.getMessage());
      }
      try {
         channel.close();
      } catch (IOException e) {
         _log.debug("Close failed: " + e.getMessage());
      }
      channel = null;
      out = null;
   }

   private List<JsonObject> listTabs() {
      List<JsonObject> tabs = new ArrayList<JsonObject>();
      JsonArray all = JsonParser.parseString(httpGet("/json")).getAsJsonArray();
      for (JsonElement e : all) {
         JsonObject tab = e.getAsJsonObject();
         if (tab.has("webSocketDebuggerUrl") && (!tab.has("type") || "page".equals(tab.get("type").getAsString()))) {
            tabs.add(tab);
         }
      }
      return tabs;
   }

   private SocketChannel open() throws IOException {
      SocketChannel c = SocketChannel.open();
      socketFactory.connect(c, host, port);
      c.socket().setSoTimeout((int) Math.max(1000, commandTimeout));
      return c;
   }

   private String httpGet(String path) {
      try (SocketChannel c = open()) {
         OutputStream o = c.socket().getOutputStream();
         o.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
         o.flush();
         InputStream i = c.socket().getInputStream();
         ByteArrayOutputStream response = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int n;
         while ((n = i.read(buffer)) > 0) {
            response.write(buffer, 0, n);
            // The browser keeps the connection open, so the answer ends with its Content-Length.
            String head = new String(response.toByteArray(), StandardCharsets.ISO_8859_1);
            int end = head.indexOf("\r\n\r\n");
            Matcher length = CONTENT_LENGTH.matcher(head);
            if (end >= 0 && length.find() && length.start() < end && response.size() >= end + 4 + Integer.parseInt(length.group(1))) {
               break;
            }
         }
         String text = new String(response.toByteArray(), StandardCharsets.UTF_8);
         int body = text.indexOf("\r\n\r\n");
         if (!text.startsWith("HTTP/1.1 200") || body < 0) {
            throw new IOException("Unexpected answer to " + path + ": " + text.split("\r\n")[0]);
         }
         return text.substring(body + 4);
      } catch (IOException e) {
         throw new RuntimeException("Browser debugging port " + host + ":" + port + " failed: " + e.getMessage(), e);
      }
   }

   private synchronized void connectTab(JsonObject tab) {
      close();
      String path = URI.create(tab.get("webSocketDebuggerUrl").getAsString()).getRawPath();
      try {
         channel = open();
         in = channel.socket().getInputStream();
         out = channel.socket().getOutputStream();
         byte[] nonce = new byte[16];
         random.nextBytes(nonce);
         out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
               + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(nonce) + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
               .getBytes(StandardCharsets.US_ASCII));
         out.flush();
         String status = readHeaders();
         if (!status.startsWith("HTTP/1.1 101")) {
            throw new IOException("WebSocket refused: " + status);
         }
         activeTabId = tab.get("id").getAsString();
      } catch (IOException e) {
         close();
         throw new RuntimeException("Could not connect to tab " + tab.get("id") + ": " + e.getMessage(), e);
      }
   }

   private String readHeaders() throws IOException {
      StringBuilder headers = new StringBuilder();
      while (!headers.toString().endsWith("\r\n\r\n")) {
         int b = in.read();
         if (b < 0) {
            throw new EOFException("Connection closed during the handshake");
         }
         headers.append((char) b);
      }
      return headers.toString();
   }

   /**
    * Sends one command and reads messages until its answer arrives; events in between are
    * skipped. Returns the answer's JSON text.
    */
   private synchronized String send(String method, JsonObject params, long timeoutMillis) {
      if (channel == null) {
         throw new IllegalStateException("The browser debugging connection is closed");
      }
      int id = nextId.getAndIncrement();
      JsonObject request = new JsonObject();
      request.addProperty("id", id);
      request.addProperty("method", method);
      request.add("params", params);
      try {
         channel.socket().setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, timeoutMillis)));
         writeFrame(0x1, request.toString().getBytes(StandardCharsets.UTF_8));
         long end = System.currentTimeMillis() + timeoutMillis;
         while (System.currentTimeMillis() <= end) {
            JsonObject answer = JsonParser.parseString(readMessage()).getAsJsonObject();
            if (answer.has("id") && answer.get("id").getAsInt() == id) {
               if (answer.has("error")) {
                  throw new RuntimeException(method + " failed: " + answer.get("error"));
               }
               return answer.toString();
            }
         }
         throw new SocketTimeoutException(method + " got no answer in " + timeoutMillis + " ms");
      } catch (IOException e) {
         close();
         throw new RuntimeException(method + " failed: " + e.getMessage(), e);
      }
   }

   private String readMessage() throws IOException {
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      while (true) {
         int first = readByte();
         int second = readByte();
         long length = second & 0x7f;
         if (length == 126) {
            length = (readByte() << 8) | readByte();
         } else if (length == 127) {
            length = 0;
            for (int i = 0; i < 8; i++) {
               length = (length << 8) | readByte();
            }
         }
         byte[] mask = null;
         if ((second & 0x80) != 0) {
            mask = new byte[] { (byte) readByte(), (byte) readByte(), (byte) readByte(), (byte) readByte() };
         }
         byte[] payload = new byte[(int) length];
         for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (mask == null ? readByte() : readByte() ^ mask[i % 4]);
         }
         int opcode = first & 0x0f;
         if (opcode == 0x8) {
            throw new EOFException("The browser closed the connection");
         } else if (opcode == 0x9) {
            writeFrame(0xA, payload);
         } else if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
            message.write(payload);
            if ((first & 0x80) != 0) {
               return new String(message.toByteArray(), StandardCharsets.UTF_8);
            }
         }
      }
   }

   private int readByte() throws IOException {
      int b = in.read();
      if (b < 0) {
         throw new EOFException("The browser closed the connection");
      }
      return b;
   }

   /**
    * Writes one final frame; frames from a client are always masked.
    */
   private void writeFrame(int opcode, byte[] payload) throws IOException {
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(0x80 | opcode);
      if (payload.length < 126) {
         frame.write(0x80 | payload.length);
      } else if (payload.length < 65536) {
         frame.write(0x80 | 126);
         frame.write(payload.length >> 8);
         frame.write(payload.length);
      } else {
         frame.write(0x80 | 127);
         for (int i = 7; i >= 0; i--) {
            frame.write((int) ((long) payload.length >> (8 * i)));
         }
      }
      byte[] mask = new byte[4];
      random.nextBytes(mask);
      frame.write(mask);
      for (int i = 0; i < payload.length; i++) {
         frame.write(payload[i] ^ mask[i % 4]);
      }
      out.write(frame.toByteArray());
      out.flush();
   }
}
