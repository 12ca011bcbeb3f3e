package com.torlelin.device.ios.usbmux;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.newsclub.net.unix.AFUNIXSocket;

/**
 * A unix domain socket to the usbmux daemon that carries the name of the device port it tunnels,
 * so that it shows in logs; every call goes to the wrapped socket.
 */
class NamedUnixSocket extends Socket {
   private final AFUNIXSocket socket;
   private final String name;

   NamedUnixSocket( AFUNIXSocket socket, String name ) {
      this.socket = socket;
      this.name = name;
   }

   @Override
   public void connect( SocketAddress endpoint ) throws IOException {
      socket.connect( endpoint );
   }

   @Override
   public void connect( SocketAddress endpoint, int timeout ) throws IOException {
      socket.connect( endpoint, timeout );
   }

   @Override
   public InputStream getInputStream() throws IOException {
      return socket.getInputStream();
   }

   @Override
   public OutputStream getOutputStream() throws IOException {
      return socket.getOutputStream();
   }

   @Override
   public void setSoTimeout( int timeout ) throws SocketException {
      socket.setSoTimeout( timeout );
   }

   @Override
   public int getSoTimeout() throws SocketException {
      return socket.getSoTimeout();
   }

   @Override
   public void shutdownInput() throws IOException {
      socket.shutdownInput();
   }

   @Override
   public void shutdownOutput() throws IOException {
      socket.shutdownOutput();
   }

   @Override
   public boolean isConnected() {
      return socket.isConnected();
   }

   @Override
   public boolean isClosed() {
      return socket.isClosed();
   }

   @Override
   public boolean isInputShutdown() {
      return socket.isInputShutdown();
   }

   @Override
   public boolean isOutputShutdown() {
      return socket.isOutputShutdown();
   }

   @Override
   public void close() throws IOException {
      socket.close();
   }

   @Override
   public String toString() {
      return "usbmuxd socket for " + name + " (" + socket + ")";
   }
}
