/*
 * Supplies Apache HttpClient with sockets from a usbmux device bridge, so HTTP requests reach the
 * device instead of the host in the URL. connectSocket ignores the socket, host and addresses it
 * receives and returns the bridge's socket with a read timeout set.
 */
package com.torlelin.device.ios.automation;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import com.torlelin.device.ios.usbmux.AbstractDeviceBridge;

class UsbmuxSocketFactory implements ConnectionSocketFactory
{
    private AbstractDeviceBridge bridge;
    private int timeoutMillis;

    final LocalIosXcAutomationImpl owner;
    
    public UsbmuxSocketFactory(LocalIosXcAutomationImpl owner, AbstractDeviceBridge bridge, int timeoutMillis)
    {
        this.owner = owner;
        // Timeouts of zero or below fall back to 5000 ms; ping's 3000 is kept as given.
        this.timeoutMillis = 5000;
        this.bridge = bridge;
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
        
    }
    
    @Override
    public Socket createSocket(HttpContext context) {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) {
        try {
            Socket socket = this.bridge.getSocket();
            socket.setSoTimeout(this.timeoutMillis);
            
            return socket;
        } catch (Exception e) {
            // Bridge failures are rethrown unchecked with the original cause attached.
            throw new RuntimeException(e);
        }
    }
}
