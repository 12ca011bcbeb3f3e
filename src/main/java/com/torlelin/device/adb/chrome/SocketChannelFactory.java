package com.torlelin.device.adb.chrome;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Opens the connections to a device's forwarded browser debugging port, directly or through an
 * agent's forwarder.
 */
public interface SocketChannelFactory {

   void connect(SocketChannel channel, String addr, int port);

   void connectSocket(Socket sock, InetAddress localaddr, int localport, InetAddress addr, int port, int timeout);

   void connectSocket(Socket sock, InetAddress addr, int port, int timeout);
}
