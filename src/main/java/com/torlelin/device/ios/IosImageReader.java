/*
 * Captures the screen of one iOS device as PNG frames by polling the agent's devices service from
 * a background task. The constructor connects, submits a PngScreenTask to a shared thread pool and
 * then records itself as the reader for its serial, stopping the task of any earlier reader for
 * that serial. The task stores each decoded frame in currentImage and pushes it to the listener.
 * Close stops the task, sends the listener a null frame and closes the client.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ScreenCapture;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class IosImageReader implements ScreenCapture {
	

	DeviceInfo deviceInfo;
	AtomicReference<BufferedImage> currentImage = new AtomicReference<BufferedImage>(null);
	final static Logger _log = Logger.getLogger(IosImageReader.class);
	/**
	 * Static and shared by all readers; a cached pool starts a thread whenever no idle one exists,
	 * so each live capture task holds its own thread.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
	private Future<?> readerFuture = null;
	ScreenListener screenListener;
	private Lock lock = new ReentrantLock(false);
	private static AtomicLong idCounter=new AtomicLong();

	private PngScreenTask screenTask = null;
	private long id=-1;
	DeviceImageRate throttle;

	// the latest reader per device serial; a new reader stops the previous one
	static private HashMap<String, IosImageReader> instancesBySerial=new HashMap<>();
	
	public IosImageReader(DeviceInfo deviceInfo) {
		super();
		this.deviceInfo = deviceInfo;
		// Ids come from a process-wide counter and appear only in log messages about replaced
		// readers.
		id = idCounter.incrementAndGet();
		
		this.throttle=new DeviceImageRate(1000, deviceInfo);
		

		// init runs before the serial lookup, so when it throws, the map keeps the previous reader
		// and its task keeps running.
		init();
		if(instancesBySerial.containsKey(deviceInfo.getSerialNumber())) {
			IosImageReader old = instancesBySerial.remove(deviceInfo.getSerialNumber());
			// The replaced reader's task is only told to stop; its client is not closed here.
			if(old.screenTask != null) {
				old.screenTask.setStop();
				_log.info("Titan " + old.id+" was removed and stopped");
			}
		}
		instancesBySerial.put(deviceInfo.getSerialNumber(),this);
	}	

	@Override
	public void setListener(ScreenListener l) {
		this.screenListener = l;
	}

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Read by PngScreenTask on every frame; set by init before the task is submitted.
	 */
	IosDevicesService deviceService;

	private void init() {
		deviceService = null;
		try {	
			String[] split = deviceInfo.getUniqueId().split(":");
			int agentPort = Integer.parseInt(split[1]);
			deviceService = AgentManagementClientFactory.createIosService(split[0],agentPort,5000, deviceInfo.isAgentSecured());
		} catch (Exception e) {
			_log.error("could not connect to device on "+deviceInfo.getUniqueId(), e);
			if(deviceService!=null)AgentManagementClientFactory.closeClient(deviceService);
			// The underlying exception is logged above but not attached to this one.
			throw new RuntimeException("Could not create connection to device screen");
		}
		screenTask = new PngScreenTask(this);
		readerFuture = executor.submit(screenTask);
	}

	@Override
	public void close() {
		_log.info("Closing image reader for " + deviceInfo);
		if(screenTask!=null)screenTask.setStop();
		if (readerFuture != null) {
			// cancel(false) does not interrupt the running loop; it ends when it next checks the
			// stop flag set just above.
			readerFuture.cancel(false);		
		}
		if(this.screenListener!=null) {
			// A null frame signals the listener that capture has ended.
			this.screenListener.newScreen(null);
		}
		lock.lock();
		try {
			if (deviceService != null) {
				AgentManagementClientFactory.closeClient(deviceService);
			}
		} finally {
			lock.unlock();
		}		
	}

	@Override
	public boolean isCapturing() {
		// screenTask is always set once the constructor returns, because init throws before
		// returning without it.
		return !screenTask.isStopped();
	}

	@Override
	public void setInterval(long interval) {
		throttle.set(interval);
	}

	@Override
	public void setQuality(int quality) {
		// Quality is ignored; the call only logs a warning.
		_log.warn("setImageQuality method not implemented");		
	}




}
