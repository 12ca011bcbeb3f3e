/*
 * Background thread that pulls raw screen frames from an iOS device over a socket and turns them
 * into images for the screen listeners. Each loop iteration calls init, which opens the socket
 * once and stores its streams on the shared IPhoneConnection. The socket goes through the USB
 * bridge when host is "usb" and over TCP otherwise. The loop then reads a fixed-size header and
 * the RGB565 pixel data, converts and rotates the pixels under a lock on the connection, and fires
 * capture and connection events. Any failure closes the bridge, clears init and retries after two
 * seconds, so the loop ends only when stop is set.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.utils.OperatingSystemUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;

public class IPhoneScreenReader extends Thread {
	/**
	 * True once init has opened the socket and streams; clearing it makes the next loop iteration
	 * reconnect.
	 */
	boolean 				init  = false;
	/**
	 * Checked only at the top of the loop, so a reader blocked in read keeps waiting until data or
	 * an error arrives.
	 */
	boolean 				stop = false;
	final IPhoneConnection connection;

	public IPhoneScreenReader(IPhoneConnection connection) {
		this.connection = connection;
	}

	public void init() throws PortNotFoundOnDeviceException, IOException {
		// Returning early keeps each loop iteration from reopening a socket that is already open.
		if (init) {
			return;
		}
		connection.log("Initializing an IPhone reader",false);
		System.err.println("Open socket to the device");

		if ("usb".equals(connection.host) && connection.bridge != null) {
			try {
				connection.setSocket(connection.bridge.openPort(BridgePort.JAILBREAK));
			} catch (PortNotFoundOnDeviceException e) {
				// The port exception is passed on unchanged, and any other bridge failure is
				// wrapped in an IOException.
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			connection.setSocket(new Socket(connection.host, BridgePort.JAILBREAK.getPort()));
		}
		
		// Outside macOS the socket gets TCP no-delay and a larger receive buffer before its
		// streams are taken.
		if (OperatingSystemUtil.isNotOsx()) {
			connection.enableTcpNoDelay();
			connection.setReceiveBufferSize(7373400);
		}
		
		connection.in = connection.getInputStream();
		connection.out = connection.getOutputStream();

		// A timeout of zero lets blocking reads wait for the data of a whole frame; a read
		// failure falls into the catch in run, which resets the connection.
		connection.setSoTimeout(0); 

		System.err.println("Socket open");

		// Set last, so a failure in any earlier step leaves init false and the next iteration
		// tries again.
		init = true;

	}

	@Override
	public void run() {
		setName("iPhone reader");
		boolean firstFrame = true;
		while (!stop) {
			try {
				// Reconnects here after any reset of init, for example after an unsynchronized
				// header or a caught exception.
				init();

				// Reads the header one byte at a time into ints; at end of stream read returns -1,
				// so a closed socket shows up as -1 in the first slot.
				for (int j = 0; j < connection.intBuffer.length; j++) {
					connection.intBuffer[j] = connection.in.read();
				}
				// A valid header starts with 1, 0, 0, 0. Anything else, including a closed stream,
				// clears init and waits two seconds, so a new socket is opened to resynchronize.
				if (connection.intBuffer[0] != 1 || connection.intBuffer[1] != 0 || connection.intBuffer[2] != 0 || connection.intBuffer[3] != 0) {
					// Header bytes are printed only when the stream has not ended.
					if (-1 != connection.intBuffer[0]) {
						System.out.println("H0: " + connection.intBuffer[0]);
						System.out.println("H1: " + connection.intBuffer[1]);
						System.out.println("H2: " + connection.intBuffer[2]);
						System.out.println("H3: " + connection.intBuffer[3]);
					}
					System.out.println("Unsynchronized message");
					init = false;
					try {
						sleep(2000);
					} catch (InterruptedException ignore) {
					}
					continue;
				}
				@SuppressWarnings("unused")
				int packetSize = IPhoneConnection.readIntFromInts(connection.intBuffer, 4);
				// Width and height sit at offsets 20 and 24 of the header.
				int w = IPhoneConnection.readIntFromInts(connection.intBuffer, 20);
				int h = IPhoneConnection.readIntFromInts(connection.intBuffer, 24);

				// Only a width change is logged, but the stored size is updated on every frame.
				if (w != connection.screenWidth) {
					System.out.println("Size change: w:" + w + " ,h: " + h );
				}
				connection.screenWidth = w;
				connection.screenHight = h;
				// Detection runs only while the model is UNKNOWN, so it happens after the first
				// size is known and the result is then kept.
				if (connection.model == IPhoneModel.UNKNOWN) {
					connection.model = connection.detectModel();
				}
				// Two bytes per pixel: a 320x480 frame needs 307200 bytes.
				int screenSize = w * h * 2;
				// The buffer only grows, so a smaller frame reuses a larger buffer and fills only
				// its first screenSize bytes.
				if (connection.imageBuffer == null || connection.imageBuffer.length < screenSize) {
					connection.imageBuffer = new byte[screenSize]; //Reduce reallocation per frame.
				}
				int totalreadSize = 0;
				// A single read may return fewer bytes than requested, so reading repeats until
				// the frame is complete or the stream ends.
				while (totalreadSize != screenSize) {
					int readSize = connection.in.read(connection.imageBuffer, totalreadSize, screenSize - totalreadSize);//read screen data to screen buffer;
					// End of stream stops the frame early; the size check below then throws and
					// the catch resets the connection.
					if(readSize==-1){
						init = false;
						break;
					}
					totalreadSize+=readSize;
				}

				if (totalreadSize != screenSize) {
					throw new RuntimeException("Actual read is different from screenSize");
				}
				// Size, image and index are updated under the connection's lock, so other code
				// holding that lock sees a consistent frame.
				synchronized (connection) {
					connection.prefWidth = w;
					connection.prefHeight = h;

					// iPads 1 and 2 get swapped dimensions in portrait and the raw ones in
					// landscape. Other models are swapped only in landscape; for example, 320x480
					// in landscape gives a 480x320 image.
					if (connection.model == IPhoneModel.IPAD_1 || connection.model == IPhoneModel.IPAD_2) {
						connection.prefHeight = w;
						connection.prefWidth = h;
						if (connection.landscape) {
							connection.prefWidth = w;
							connection.prefHeight = h;
						}
					} else if (connection.landscape) {
						connection.prefWidth = h;
						connection.prefHeight = w;
					}

					BufferedImage img = new BufferedImage(connection.prefWidth, connection.prefHeight, BufferedImage.TYPE_INT_RGB);

					// Each pixel is RGB565, little endian
					int index = 0;
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							// Java bytes are signed, and adding 256 turns a negative byte into its
							// unsigned value from 0 to 255.
							int p0 = connection.imageBuffer[index++];
							if (p0 < 0) {
								p0 += 256;
							}

							int p1 = connection.imageBuffer[index++];
							if (p1 < 0) {
								p1 += 256;
							}

							// The low byte comes first. For example, p0 = 0x1F and p1 = 0xF8 give
							// t = 0xF81F, so r = 31*8 = 248, g = 0 and b = 31*8 = 248.
							int t = ((p1 << 8) | p0);
							int r = ((t >> 11) & 31) * 8;
							int g = ((t >> 5) & 63) * 4;
							int b = (t & 31) * 8;

							// For iPads 1 and 2 in portrait, pixel (x, y) lands at (h-1-y, x), a
							// quarter turn. In landscape the two flips cancel and the pixel lands
							// at (x, y).
							if (connection.model == IPhoneModel.IPAD_1 || connection.model == IPhoneModel.IPAD_2) {
								int yy = connection.prefWidth - y - 1;
								int xx = x;
								if (connection.landscape) {
									img.setRGB(xx, connection.prefWidth - yy - 1, ((r << 16) | (g << 8) | b) & 0xffffff);
								} else {
									img.setRGB(yy, xx, ((r << 16) | (g << 8) | b) & 0xffffff);
								}
							} else {
								// Other models in landscape put pixel (x, y) at (y, w-1-x), a
								// quarter turn the other way; portrait copies the pixel as is.
								if (connection.landscape) {
									img.setRGB(y, connection.prefHeight - x - 1, ((r << 16) | (g << 8) | b) & 0xffffff);
								} else {
									img.setRGB(x, y, ((r << 16) | (g << 8) | b) & 0xffffff);
								}
							}
						}
					}

					// An upside-down device takes the 180 degree turn. Otherwise the model is
					// detected again here, and an iPad 3 frame is turned 270 degrees.
					if (connection.upsideDown) {
						img = ImageUtils.rotate(img, Rotation._180);
					} else if (connection.detectModel() == IPhoneModel.IPAD_3) {
						img = ImageUtils.rotate(img, Rotation._270);
					}
					if (firstFrame) {
						firstFrame = false;
					}
					// Tests the image stored before this one, so the warning is logged whenever no
					// earlier frame exists, as on the first frame.
					if(connection.screenImage == null){
						IPhoneConnection._log.warn(connection.deviceInfo.getSerialNumber()+": new image is null.");
					}
					connection.screenImage = img;
					// The index counts frames and travels with each image in its ScreenFrame.
					connection.imageIndex++;
				}
				// Published outside the lock, so listeners get connection.screenImage as it
				// stands then.
				ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(connection.screenImage, connection.imageIndex,connection.getDevice()));
				// Marks the connection as up and fires a connection event after every frame.
				ScreenListenerManager.INSTANCE.fireNewConectionEvent(connection.getDevice() ,connection.connected = true);
				
			} catch (Exception e) {

				// Any failure in the iteration, including one from init, lands here. The bridge is
				// closed, init is cleared, listeners are told of the disconnect, and the loop
				// pauses two seconds before reconnecting.
				System.err.println("iPhone connection error: " + e.getMessage());
				e.printStackTrace();
				if (connection.bridge != null) {
					connection.bridge.close();
				}
				init = false;
				ScreenListenerManager.INSTANCE.fireNewConectionEvent(connection.getDevice() ,connection.connected = false);
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
				}
			}
		}
		System.err.println("Reader thread exit");
	}
	
}
