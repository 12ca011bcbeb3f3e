/*
 * Thread that copies bytes from one stream to another in chunks of up to 10000 bytes until a read
 * ends or fails, then closes both streams.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.torlelin.logging.Log4jConfig;

class StreamPump extends Thread {

	/**
	 * Set to true when run exits, normally or not.
	 */
	public boolean stop = true;
	public Exception lastError;

	private byte[] buffer = new byte[10000];

	private boolean clientToServer = true;
	private InputStream in;
	private OutputStream out;

	private String name = null;

	public StreamPump(InputStream in, OutputStream out, boolean clientToServer, String tunnelName) {
		this.name = tunnelName;
		this.in = in;
		this.out = out;
		this.clientToServer = clientToServer;

		// The thread name shows the direction, C-->S when clientToServer is true and S-->C
		// otherwise.
		setName("Socket tunner reader " + (clientToServer ? "C-->S" : "S-->C"));
	}

	@Override
	public void run() {
		try {
			int ch = 0;
			while (true){
				try {
					ch = in.read(buffer);
					// End of stream (-1) and a zero-byte read both become an exception, so the
					// catch closes both streams and leaves the loop.
					if (ch <=0){
						throw new Exception("read bytes -1");
					}
				} catch (Exception e) {
					Log4jConfig.getLogger(this).warn(name+" "+ (clientToServer ? "C-->S" : "S-->C") +" From socket exception: ", e);
					try { in.close(); } catch (IOException f) {}
					try { out.close(); } catch (IOException f) {}
					break;
				}
				
				try {
					if (ch > 0) {
						out.write(buffer,0,ch);
					}
				} catch (IOException e3) {
					Log4jConfig.getLogger(this).warn(name+" "+ (clientToServer ? "C-->S" : "S-->C") +" To socket exception: ", e3);
					try { out.close(); } catch (IOException f) {}
					try { in.close(); } catch (IOException f) {}
				}
			}
		} finally {
			stop = true;
		}
	}
}
