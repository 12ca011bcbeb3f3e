/*
 * Accept loop for PortTunnel: each accepted loopback connection is paired with a bridge socket and
 * served by two StreamPump threads, one per direction. The loop waits for both pumps before
 * accepting again, so connections are served one at a time. The listening socket is closed when
 * the loop exits.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.apache.commons.io.IOUtils;

class TunnelAcceptThread extends Thread {
	
	final ServerSocket listenSocket;
	final PortTunnel tunnel;
	TunnelAcceptThread(PortTunnel tunnel, String name, ServerSocket listenSocket) {
		super(name);
		this.tunnel = tunnel;
		this.listenSocket = listenSocket;
	}
	
	@Override
	public void run() {
		try {
			acceptConnections();
		} finally {
			IOUtils.closeQuietly(listenSocket);
		}
	}
	
	protected void acceptConnections() {
		while (!tunnel.stop) {
			try {
				System.out.println(tunnel.name+" tunnel server wait on "+tunnel.serverPort);
				// Blocks until a local client connects; PortTunnel.close closes listenSocket,
				// which makes accept throw, and then the while check sees stop and exits.
				tunnel.serverSocket = listenSocket.accept();
				
				// stop may have been set while accept was blocked, so the new connection is
				// dropped without being relayed.
				if(tunnel.stop){
					break;
				}
				
				 System.out.println(tunnel.name+" tunnel server accepted");
				
				tunnel.clientSocket = tunnel.bridge.getSocket();
				// A null or unconnected bridge socket is closed quietly and requested once more; a
				// second bad result is not checked, so the stream calls below throw and the catch
				// closes both sockets.
				if (tunnel.clientSocket == null || tunnel.clientSocket.isConnected() == false ){
					IOUtils.closeQuietly(tunnel.clientSocket);
					tunnel.clientSocket = tunnel.bridge.getSocket();
				} 
				
				InputStream inServer = null, inClient = null;
				OutputStream outServer = null, outClient = null;
				
				inClient = tunnel.clientSocket.getInputStream();
				outClient = tunnel.clientSocket.getOutputStream();
				inServer = tunnel.serverSocket.getInputStream();
				outServer = tunnel.serverSocket.getOutputStream();
				
				// The pump that reads the bridge socket and writes to the local client is labelled
				// S-->C; the pump in the other direction is labelled C-->S.
				StreamPump socketToSshPump = new StreamPump(inClient, outServer, false, tunnel.name);
				StreamPump sshToSocketPump = new StreamPump(inServer, outClient, true, tunnel.name);
				
				socketToSshPump.start();
				sshToSocketPump.start();
				
				// Waiting for both pumps keeps the loop from accepting another connection while
				// this one is active.
				socketToSshPump.join();
                sshToSocketPump.join();
                
                // both directions finished - close the device side connection
                tunnel.clientSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
				IOUtils.closeQuietly(tunnel.clientSocket);
				IOUtils.closeQuietly(tunnel.serverSocket);
			}
		} 
	}
}
