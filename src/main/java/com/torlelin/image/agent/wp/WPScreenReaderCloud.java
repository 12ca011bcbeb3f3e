/*
 * Reads a device screen through a remote screen client and keeps the latest image in currentImage,
 * which ScreenDrawWorker updates on a shared cached thread pool. Construction connects and starts
 * the worker at once. It then registers the reader by serial number and stops the worker of any
 * reader already registered for that serial. close stops the worker, cancels its task and closes
 * the client, while getCapture only returns the current image.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudagent.api.wp.WPScreenClient;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.DeviceImageRate;
import com.torlelin.device.screen.ScreenFrame;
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

public class WPScreenReaderCloud extends ScreenReaderBase
  implements ScreenReader
{
  DeviceInfo deviceInfo;
  AtomicReference<BufferedImage> currentImage = new AtomicReference(null);
  static final Logger log = Logger.getLogger(WPScreenReaderCloud.class);
  /**
   * One cached pool serves all readers, and each reader submits a single worker task to it.
   */
  private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("WP-Titan-"));
  private Future<?> future = null;
  private Lock lock = new ReentrantLock(false);
  private static AtomicLong idCounter = new AtomicLong();
  private ScreenDrawWorker worker = null;
  private long id = -1L;

  DeviceImageRate throttle;
  /**
   * Keyed by serial number; holds the newest reader for each device.
   */
  private static HashMap<String, WPScreenReaderCloud> instances = new HashMap();

  WPScreenClient screenClient;

  public WPScreenReaderCloud(AbstractDevice abstractDevice)
  {
    // The device must be a WpUiHandler; any other AbstractDevice fails this cast.
    this.device = ((WpUiHandler)abstractDevice);
    this.deviceInfo = abstractDevice.getDeviceInfo();
    this.id = idCounter.incrementAndGet();
    this.throttle = new DeviceImageRate(1000L, abstractDevice);
    // init runs first, so a connection failure throws before this reader replaces an existing one
    // in the registry.
    init();
    // only one reader per device serial stays active
    if (instances.containsKey(this.deviceInfo.getSerialNumber())) {
      WPScreenReaderCloud previous = instances.remove(this.deviceInfo.getSerialNumber());
      if (previous.worker != null) {
        previous.worker.setStop();
        log.info("Titan " + previous.id + " was removed and stopped");
      }
    }
    instances.put(this.deviceInfo.getSerialNumber(), this);
  }

  public static boolean isAvailable() {
    return true;
  }

  public void init() {
    WPDevicesService devicesService = null;
    try {
      // uniqueId must be "host:port"; for example, "agent:5555" gives host "agent" and port 5555.
      // A missing or non-numeric port is caught and rethrown as a RuntimeException.
      String[] hostAndPort = this.deviceInfo.getUniqueId().split(":");
      int port = Integer.parseInt(hostAndPort[1]);
      devicesService = AgentManagementClientFactory.createWPService(hostAndPort[0], port, 5000, this.deviceInfo.isAgentSecured());
      this.screenClient = new WPScreenClient(port, hostAndPort[0], this.deviceInfo.getSerialNumber());
    } catch (Exception e) {
      log.error("could not connect to device on " + this.deviceInfo.getUniqueId(), e);
      if (devicesService != null)
        AgentManagementClientFactory.closeClient(devicesService);
      throw new RuntimeException("Could not create connection to device screen");
    }
    // The devices service is closed on success as well, so only the screen client stays open.
    AgentManagementClientFactory.closeClient(devicesService);

    this.worker = new ScreenDrawWorker(this);
    this.future = executor.submit(this.worker);
  }

  public void close()
  {
    log.info("Closing image reader for " + this.deviceInfo);
    if (this.worker != null) {
      this.worker.setStop();
    }
    if (this.future != null) {
      // Passing false lets a running pass finish rather than interrupting it; the stop flag then
      // ends the loop.
      this.future.cancel(false);
    }
    this.lock.lock();
    try {
      if (this.screenClient != null)
        this.screenClient.close();
    }
    finally {
      this.lock.unlock();
    }
  }

  public boolean isAlive()
  {
    return !this.worker.isStopped();
  }

  public void setInterval(long interval) {
    this.throttle.set(interval);
  }

  public ScreenFrame getCapture(boolean paramBoolean)
  {
    // The boolean is ignored, and the frame number is always 0.
    return new ScreenFrame(this.currentImage.get(), 0, this.device);
  }
}
