/*
 * Captures screenshots from an iOS device through a native library handle and passes each image to
 * a listener and to latestImage. The static create method keeps one instance per device serial and
 * stops the earlier instance's loop when a serial is reused. The constructor's call to init turns
 * on development mode, opens the native handle and submits a ScreenshotLoop to a shared thread
 * pool. That loop calls captureScreen or an agent reader and drives the throttling. captureScreen
 * and close both touch the handle under the instance lock.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.utils.NamedThreadFactory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class NativeScreenshotSupplier implements ScreenCapture {

	String deviceSerial;
	/**
	 * Most recent captured image; it is written by the loop thread, so it is held in an atomic
	 * reference for readers on other threads.
	 */
	AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	final static Logger _log = com.torlelin.logging.Log4jConfig
			.getLogger(NativeScreenshotSupplier.class);
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
	private Future<?> loopFuture = null;
	ScreenListener listener;
	ExperideviceLibrary.experi_screenshotr_t screenshotHandle = null;
	/**
	 * this lock is for the screenshot handle
	 */
	private Lock lock = new ReentrantLock(false);
	/**
	 * Consecutive failed loop iterations, reset after each successful frame; ScreenshotLoop
	 * re-runs init only when this reaches 1.
	 */
	int failureCount = 0;
	private ScreenshotLoop loop = null;
	private static AtomicLong idCounter = new AtomicLong(0);
	/**
	 * sequence number of this instance, used in log messages
	 */
	private long id = -1;
	DeviceImageRate throttle;
	/**
	 * Registry keyed by device serial and guarded by instancesLock; create replaces any existing
	 * entry.
	 */
	private static HashMap<String, NativeScreenshotSupplier> instances = new HashMap<>();
	/**
	 * The value -1 selects the agent capture path in ScreenshotLoop; any other value is passed as
	 * the level to captureScreen.
	 */
	int quality = -1;
	Double screenScale = null;

	private static Lock instancesLock = new ReentrantLock();

	private NativeScreenshotSupplier(String deviceSerial, int quality){
		super();
		this.deviceSerial = deviceSerial;
		this.quality=quality;
		this.id = idCounter.incrementAndGet();
		// throttle and quality are assigned before init because init starts the loop thread, which
		// reads both at once.
		throttle = new DeviceImageRate(500, deviceSerial);
		init();	
		Device device = DeviceManager.getInstance().findDevice(deviceSerial);
		if(null!=device){
			screenScale = device.getScreenScale();
		}
	}

	public static NativeScreenshotSupplier create(String deviceSerial, int quality){
		instancesLock.lock();
		try {
			if (instances.containsKey(deviceSerial)) {
				NativeScreenshotSupplier existing = instances.remove(deviceSerial);
				// The old instance's loop is told to stop before the new instance opens its own
				// handle for the same serial.
				existing.loop.setStop();
				_log.info("Titan " + existing.id + " was removed and stopped");
			}
			NativeScreenshotSupplier instance = new NativeScreenshotSupplier(deviceSerial, quality);
			instances.put(deviceSerial, instance);
			return instance;
		} finally {
			instancesLock.unlock();
		}
	}

	@Override
	public void setListener(ScreenListener sl) {
		this.listener = sl;
	}

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Throws if development mode cannot be set or the native create call returns a nonzero code.
	 * On success it stores the handle and starts a new loop, replacing loop and loopFuture.
	 * ScreenshotLoop also calls this to retry once after a failure.
	 */
	final void init() {
		if(!DeviceUtils.setupDevelopmentMode(deviceSerial)){
			throw new IllegalStateException("Could not setup development mode on device " + deviceSerial);
		}
		final PointerByReference pb = new PointerByReference();
		final int createResult = ExperideviceLibrary.create_experishotr(deviceSerial, pb);
		if(createResult!=0){
			throw new RuntimeException("Could not create connection to device screen, error code: " + createResult);
		}
		final Pointer p = pb.getValue();
		screenshotHandle = new ExperideviceLibrary.experi_screenshotr_t(p);
		loop = new ScreenshotLoop(this);
		this.loopFuture = executor.submit(loop);
	}

	/**
	 * Reads exactly eight bytes and decodes them as a long in the platform's native byte order;
	 * readFully throws EOFException if the stream ends first.
	 */
	private static long readLong(DataInputStream inputStream) throws IOException {
		ByteBuffer allocate = ByteBuffer.allocate(8);
		byte[] b = new byte[8];
		inputStream.readFully(b);
		return allocate.wrap(b).order(ByteOrder.nativeOrder()).getLong();
	}
	
	
	/**
	 * Stops and cancels the loop without interrupting it and sends the listener a null image. It
	 * then frees the native handle under the lock, so the handle cannot be freed in the middle of
	 * a capture. Later captures see a null handle and fail with code -1.
	 */
	@Override
	public void close() {
		_log.info("Closing image reader for " + deviceSerial);
		if (loop != null) {
			loop.setStop();
			_log.info("Titan " + id + " set to stop");			
		}
		if (this.loopFuture != null) {
			loopFuture.cancel(false);
		}
		if (listener != null) {
			listener.newScreen(null);
		}
		lock.lock();
		try {
			if(screenshotHandle!=null){
				ExperideviceLibrary.clean_experishotr(screenshotHandle);
				screenshotHandle =null;
			}
		}finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isCapturing() {
		return !loop.isStopped();
	}

	@Override
	public void setInterval(long millis) {
		// this will set the interval for screenshots
		throttle.set(millis);
	}

	@Override
	public void setQuality(int level) {
		_log.warn("setImageQuality method not implemented");
	}

	/**
	 * The native call fills screenBuffer with a pointer to compressed image bytes and fills length
	 * with their count. Those bytes are copied and decoded with ImageIO, and the native buffer is
	 * released in the finally block. SneakyThrows lets ImageIO's checked IOException escape
	 * undeclared.
	 */
	@SneakyThrows
	final BufferedImage captureScreen(final int level) {
		
		PointerByReference screenBuffer = new PointerByReference();
		int result=-1;
		LongBuffer length = LongBuffer.allocate(1);

		long timeAcquire = System.currentTimeMillis();
		lock.lock();
		try{
			if(null!=screenshotHandle){
				result = ExperideviceLibrary.get_one_compressed_screen(screenshotHandle, screenBuffer, length, level);
			}
		}finally{
			lock.unlock();
		}
		long acquired = System.currentTimeMillis();
		// Only slow acquisitions are logged: those over 2000 ms, counting the time spent waiting
		// for the lock.
		if(acquired - timeAcquire > 2000){
			_log.warn("taking screenshot from device " + deviceSerial + " took " + (acquired-timeAcquire) + " milliseconds");
		}
		Pointer imageData = null;
		try{
			if(result!=0){
				_log.error("Screenshot for "+deviceSerial+" returned error code : "+result);
				throw new RuntimeException("Could not acquire image from device, error code: " + result);
			}
			
			imageData = screenBuffer.getValue();
			byte[] buf = imageData.getByteArray(0, new Long(length.get()).intValue());
			
			return ImageIO.read(new ByteArrayInputStream(buf));
		}finally{
			ExperideviceLibrary.experifree(imageData);
		}
	}

	/**
	 * Copies the image into a new ARGB image.
	 */
	public final static BufferedImage convertToRgb(BufferedImage image) {
		try {
			BufferedImage src = image;
			BufferedImage dst = image = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// A ColorConvertOp with null hints converts into the ARGB destination; exceptions are
			// logged and not rethrown.
			ColorConvertOp op = new ColorConvertOp(null);
			op.filter(src, dst);
		} catch (Exception e) {
			_log.warn("Exception " + e + " converting image");
		}
		return image;
	}

}
