/*
 * Captures Android screen images through a helper binary run on the device. installSocketServer
 * creates the device folder and pushes the binary from the application's bin/ass directory.
 * startSocketServer kills any running copy, launches it on port, forwards that port to the same
 * local port and connects. readScreen then asks for one frame of the buffer named by bufferName
 * and decodes 16-bit pixels into an RGB image, so it needs the socket opened by startSocketServer.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.DdmPreferences;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DeviceBase;
import com.torlelin.device.android.NoOpSyncMonitor;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AndroidScreenReader {
	private static final Logger log = Logger.getLogger(AndroidScreenReader.class.getName());

	protected String bufferName = "/dev/graphics/fb0";
	protected AndroidDevice device;
	protected int port = 7812;
	private Socket socket = null;
	private PortForwarder forwarder;
	

	public static void main(String... args) {
	}

	/**
	 * A null bufferName keeps the default framebuffer path.
	 */
	public AndroidScreenReader(AndroidDevice device, PortForwarder forwarder, String bufferName) {
		this.forwarder = forwarder;
		this.device = device;
		if (bufferName != null) {
			this.bufferName = bufferName;
		}
	}

	/**
	 * Shell failures are swallowed by runCommand and show up only as null output. A missing sync
	 * service or a failed push is rethrown as RuntimeException.
	 */
	public void installSocketServer() {
		String log2 = runCommand("mkdir /data");
		log.debug(log2);
		log2 = runCommand("mkdir /data/experitest");
		log.debug(log2);
		log2 = runCommand("chmod 777 /data/experitest");
		log.debug(log2);
		try {
			if (device.getSyncService() == null) {
				throw new RuntimeException("SyncService is null, ADB crashed ?");
			}
			StudioConfiguration.getInstance2();
			File socketServerFile = new File(new File(new File(StudioConfiguration.getApplicationBaseDir(),
					"bin"), "ass"), "socket-server");
			device.getSyncService().pushFile(socketServerFile.getAbsolutePath(), "/data/experitest/socket-server", new NoOpSyncMonitor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log2 = runCommand("chmod 777 /data/experitest/socket-server");
		log.debug(log2);
	}

	public void startSocketServer() throws Exception {
		boolean isJb = DeviceBase.get(device.getDeviceSerialNumber(),
				DeviceBase.getSdkLevel(device)).isAvailable();
		String out = runCommand(isJb ? "ps -e" : "ps");
		
		// Takes the second column of the first line ending in socket-server as its process id, so
		// for "shell 1234 1 ... socket-server" it kills 1234.
		Pattern pattern = Pattern.compile("\\S+\\s+(\\d+).*\\s+socket-server");

		Matcher m = pattern.matcher(out);
		if (m.find()) {
			runCommand("kill "+m.group(1));
		}

		String launch = runCommand("/data/experitest/socket-server " + port + " &");

		// Launch counts as failed only when the output contains "not found"; null output from a
		// failed command passes.
		if (launch != null && launch.indexOf("not found") >= 0) {
			throw new Exception("fail launch: " + launch);
		}
		int tryPort = this.port;
		forwarder.forward(tryPort, this.port, "screenReader");
		socket = new Socket("127.0.0.1", tryPort);

	}

	/**
	 * The request is byte 1, the buffer path bytes and a NUL terminator. The reply starts with 16
	 * header bytes read as four little-endian ints: size, an ignored field, width and height.
	 */
	public BufferedImage readScreen() throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
		bos.write(1);
		bos.write(bufferName.getBytes());
		bos.write(0);
		bos.flush();

		InputStream inputStream = socket.getInputStream();

		int[] headBytes = new int[16];
		byte[] bytes = null;
		for (int i = 0; i < headBytes.length; i++) {
			headBytes[i] = inputStream.read();
		}
		
		int size = readInt(headBytes, 0);
		readInt(headBytes, 4);
		int width = readInt(headBytes, 8);
		int height = readInt(headBytes, 12);
		if (bytes == null || bytes.length < size) {
			bytes = new byte[size];
		}
		int number = 0;
		// A single read may return fewer bytes than asked, so this loops until size minus 12 bytes
		// have arrived and throws if the stream ends first.
		do {
			int n = inputStream.read(bytes, number, size - 12 - number);
			if (n < 0) {
				throw new IOException("stream ended after " + number + " of " + (size - 12) + " bytes");
			}
			number += n;
		}while (number < size-12);

		BufferedImage createImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		RepeatingShortReader shortReader = new RepeatingShortReader(bytes);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = shortReader.getNext();
				// scale the packed channel bits of each pixel up to 0-255
				int r = (int) (((c >> 11) & 0x1f) * 8.2258);
				int g = (int) (((c >> 5) & 0x3f) * 4.0476);
				int b = (int) ((c & 0x1f) * 8.2258);
				int v = (r << 16) | (g << 8) | b;
				v = v & 0xFFFFFF;
				createImage.setRGB(x, y, v);
			}
		}
		return createImage;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any Throwable, errors included, is printed and turned into null output.
	 */
	private String runCommand(String command) {
		try {
			return device.executeShell(command,DdmPreferences.getTimeOut());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Assembles four header values little-endian, so {16, 0, 0, 0} at pos gives 16.
	 */
	private static int readInt(int[] bytes, int pos) {
		int c = bytes[pos + 3] << 24;
		c += bytes[pos + 2] << 16;
		c += bytes[pos + 1] << 8;
		c += bytes[pos + 0];
		return c;
	}
}
