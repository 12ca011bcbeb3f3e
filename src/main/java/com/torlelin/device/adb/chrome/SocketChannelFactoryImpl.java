package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Connects straight to the given address and port.
 */
public class SocketChannelFactoryImpl implements SocketChannelFactory {

   @Override
   public void connect(SocketChannel channel, String addr, int port) {
      try {
         channel.connect(new InetSocketAddress(addr, port));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   @Override
   public void connectSocket(Socket sock, InetAddress localaddr, int localport, InetAddress addr, int port, int timeout) {
      try {
         sock.bind(new InetSocketAddress(localaddr, localport));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      connectSocket(sock, addr, port, timeout);
   }

   @Override
   public void connectSocket(Socket sock, InetAddress addr, int port, int timeout) {
      try {
         sock.connect(new InetSocketAddress(addr, port), timeout);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
