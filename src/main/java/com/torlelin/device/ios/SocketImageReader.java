/*
 * Speaks a byte protocol with the screen-server process over a local socket. It writes 1 to
 * request a frame and expects 3 in reply, then reads an eight-byte native-order length and that
 * many image bytes, which ImageIO decodes. Each frame goes to the owner's latestImage and listener
 * while owner.alive holds. On failure it writes 2, then either closes the owner when failures is 3
 * or more, or stops the process and calls init, which starts a new reader; in both cases this
 * reader exits.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import javax.imageio.ImageIO;

class SocketImageReader implements Runnable {

	private final Socket socket;
	final TitanScreenReader owner;

	public SocketImageReader(TitanScreenReader own, final Socket s) {
		super();
		this.owner = own;
		this.socket = s;
	}

	@Override
	public void run() {
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			TitanScreenReader._log.error("Error creating streams", e);
			owner.close();
			return;
		}
		long lastTime = 0;
		long lastGoodTime = 0;
		while (owner.alive) {
			try {
				output.writeByte(1);

				int responseType = input.read();
				if (responseType != 3) {
					throw new Exception("Could not capture screen");
				}
				long length = TitanScreenReader.readLong(input);

				byte[] buffer = readBytes(input, length);
				BufferedImage img = decodeImage(buffer);
				owner.latestImage.set(img);
				ScreenListener screenListener2 = owner.screenListener;
				if (null != screenListener2) {
					screenListener2.newScreen(img);
				}

				owner.failures = 0;
				long imageTaken = System.currentTimeMillis();
				long elapsed = imageTaken - lastTime;
				// Paces to about one frame per second with a sleep of at least 100 ms: 300 ms
				// elapsed sleeps 700 ms, and 950 ms elapsed sleeps 100 ms. lastTime starts at 0,
				// so the first frame does not sleep.
				if (elapsed < 1000) {
					Thread.sleep(Math.max(1000 - elapsed, 100));
				}
				lastTime = System.currentTimeMillis();
			} catch (Throwable e) {
				if (owner.failures >= 3) {
					TitanScreenReader._log.error("Error reading images", e);
					sendError(output);
					owner.close();
					break;
				} else {
					TitanScreenReader._log.warn("Error reading image: " + e.getMessage());
					sendError(output);
					owner.stopProcess();
					owner.init();
					break;
				}
			}

		}
	}

	private static byte[] readBytes(DataInputStream in, long length) throws IOException {
		// Rejects lengths that cannot fit a Java array. The buffer starts at no more than 8192
		// bytes and grows as data arrives, so a large declared length is not allocated up front; a
		// stream that ends early throws EOFException.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException("Invalid image length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private BufferedImage decodeImage(byte[] buffer) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(buffer));
	}

	private void sendError(DataOutputStream output) {
		try {
			// Best effort only: a failed write of the error byte is ignored.
			output.writeByte(2);
		} catch (IOException e) {
		}
	}

}
