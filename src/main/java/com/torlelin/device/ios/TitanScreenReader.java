/*
 * Runs an external screen-server binary for one device and reads frames from it. The constructor
 * calls init, which acts only if the binary exists: it sets development mode and starts the
 * process on a free local port. The process output is merged and drained by ProcessOutputReader,
 * and a socket to the process is handed to SocketImageReader. alive is volatile and read by both
 * worker threads; close clears it, stops the process and sends the listener null. stopProcess
 * alone leaves alive set, so SocketImageReader can restart through init.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class TitanScreenReader {

	String deviceSerial;

	private Process process = null;
	/**
	 * A relative path resolved against the working directory, chosen once for the operating
	 * system.
	 */
	private static String scrsrvPath;
	private static ExecutorService executor = Executors
			.newCachedThreadPool(new NamedThreadFactory("Titan-"));
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	final static Logger _log = Logger.getLogger(TitanScreenReader.class);
	volatile boolean alive = true;
	/**
	 * Consecutive failure count shared with SocketImageReader, which resets it on each good frame
	 * and closes for good at 3 or more.
	 */
	int failures = 0;
	private final static int PROCESS_STARTING = 1;
	private final static int PROCESS_RUNNING = 2;
	private final static int PROCESS_STOPPED = 3;
	private Future<?> outputFuture = null;
	private Future<?> imageFuture = null;
	ScreenListener screenListener;

	static {
		if (!OperatingSystemUtil.isOsx()) {
			scrsrvPath = "bin\\native\\win32-x86\\scrsrv.exe";
		} else {
			scrsrvPath = "bin/native/darwin/scrsrv";
		}
	}

	public void setScreenListener(ScreenListener sl) {
		this.screenListener = sl;
	}

	public static boolean isAvailable() {
		return new File(scrsrvPath).exists();
	}

	public TitanScreenReader(String deviceSerial) {
		super();
		this.deviceSerial = deviceSerial;
		init();
	}

	public RenderedImage getLatestImage() {
		return latestImage.get();
	}

	final void init() {
		// check for titan binary
		if (new File(scrsrvPath).exists()) {
			DeviceUtils.setupDevelopmentMode(deviceSerial);
			startProcess();
		}
	}

	public static int findFreePort() throws IOException {
		// Binding port 0 asks the OS for a free ephemeral port; the socket is then closed so the
		// child process can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private void startProcess() {
		try {
			int port = findFreePort();
			// The working directory is the binary's folder, and stderr is merged into stdout so a
			// single reader drains both.
			this.process = new ProcessBuilder(new File(scrsrvPath)
					.getAbsolutePath(), "-U", deviceSerial, "-p",
					String.valueOf(port)).redirectErrorStream(true)
					.directory(new File(scrsrvPath).getAbsoluteFile()
							.getParentFile()).start();

			TaskExecutor.getInstance().registerRunningProcess(process);

			InputStream outputStream = process.getInputStream();
			ProcessOutputReader pr = new ProcessOutputReader(this, outputStream);
			this.outputFuture = executor.submit(pr);
			connectSocket(port);
		} catch (IOException e) {
			_log.error("Could not run process", e);
			close();
		}
	}

	/**
	 * Eight bytes in the platform's native byte order; SocketImageReader uses this for the frame
	 * length.
	 */
	static long readLong(DataInputStream inputStream) throws IOException {
		ByteBuffer allocate = ByteBuffer.allocate(8);
		byte[] b = new byte[8];
		inputStream.readFully(b);
		return allocate.wrap(b).order(ByteOrder.nativeOrder()).getLong();
	}

	private void connectSocket(int port) {
		Socket socket = null;
		try {
			// Connects right after the process starts; on failure the reader is closed and no
			// image reader is submitted.
			socket = new Socket("127.0.0.1", port);
		} catch (IOException e) {
			_log.error("Could not read from socket", e);
			close();
		}
		if (socket != null) {
			_log.info("started reading images for " + deviceSerial);
			this.imageFuture = executor.submit(new SocketImageReader(this,
					socket));
		}
	}

	public void close() {
		_log.info("Closing image reader for " + deviceSerial);
		alive = false;
		stopProcess();
		if (this.imageFuture != null) {
			// Not interrupted; the reader leaves its loop by itself once it sees that alive is
			// false.
			imageFuture.cancel(false);
		}
		if (screenListener != null) {
			screenListener.newScreen(null);
		}
	}

	final void stopProcess() {
		_log.debug("closing titan " + this.deviceSerial);
		if (this.process != null) {
			this.process.destroy();
			this.process = null;
		}
		if (null != this.outputFuture) {
			// The interrupt makes the output reader's sleep throw, which ends that thread.
			this.outputFuture.cancel(true);
		}
	}

	public boolean isAlive() {
		return alive;
	}

	public static BufferedImage rasterToImage(Raster raster) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		BufferedImage image = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_RGB);
		// Works only for rasters backed by DataBufferInt, since the cast otherwise throws
		// ClassCastException. The whole backing array is copied, so it must fit the new w by h
		// array; a 2x2 raster copies 4 ints.
		int[] pixels = ((DataBufferInt) raster.getDataBuffer()).getData();
		int[] dstPixels = ((DataBufferInt) image.getRaster().getDataBuffer())
				.getData();
		System.arraycopy(pixels, 0, dstPixels, 0, pixels.length);
		return image;
	}

}
