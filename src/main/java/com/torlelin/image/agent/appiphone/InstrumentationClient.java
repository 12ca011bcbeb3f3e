/*
 * Runs a reader thread over the injector's bridge socket. It connects through the MAIN bridge,
 * falling back to AGENT, reads a four-byte message type and dispatches on it, decoding
 * screenshots, version, focus, monitor values, launch status, dumps and orientation into fields of
 * the shared IosInjector. Threads waiting on the owner are woken with notifyAll after dump and
 * orientation replies. updateConnection fires listener events and, on each connect, starts a
 * DeviceInfoLoader. Up to five consecutive IO failures retry after a one-second pause; a sixth
 * ends the thread, and a disconnect message in instrumented mode ends it at once.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.IosDevice;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.usbmux.BridgePort;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.iphone.IPhoneModel;
import com.torlelin.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Continuously reads headers, monitors connection and screenshots
 */
public class InstrumentationClient extends Thread {

  Logger _log = Logger.getLogger(InstrumentationClient.class);
  /**
   * Loop flag; ConnectionWatchdog reads it through owner.streamThread to decide whether to check
   * image freshness.
   */
  boolean stop = false;
  /**
   * Consecutive IO failures; reset whenever a full message type is read.
   */
  int failCount = 0;
  /**
   * Image bytes since the last bandwidth report.
   */
  private int bytesReceived = 0;
  final IosInjector owner;
  
  public InstrumentationClient(IosInjector owner) {
    this.owner = owner;
  }

  // Initialize or reset socket connections
  public void init() {
    // While this is true the watchdog skips its agent-port check, so it does not start a second
    // re-init during this connect.
    owner.reconnecting = true;					// Set flag to indicate connecting
    owner.closeSocket("Closing previous socket", false);	// Clean-up any existing socket before making new connections

    try {
      try {
				_log.info("Trying main connection");
				// MAIN is tried first and leaves appRunning false; the AGENT fallback sets it
				// true. That flag later picks which bridge to close and which rotations apply.
				owner.connectToBridge(BridgePort.MAIN);
				owner.appRunning = false;
				_log.info("Using instrumented application to connect to " + owner.deviceInfo.getSerialNumber());
      } catch (Exception e) {
				try {
					_log.info("Failed to open agent connection, init connections to agent screen");
					owner.connectToBridge(BridgePort.AGENT);
					owner.appRunning = true;
					_log.info("Using iOS Agent to connect to " + owner.deviceInfo.getSerialNumber());
				} catch (IOException e1) {
					_log.warn("Failed to open main connection");
					// Only an IOException from the AGENT attempt escapes, after the finally below
					// has cleared reconnecting.
					throw e1;
				}
      } finally { 
        // Cleared whether or not either attempt succeeded, so a failed connect never leaves the
        // watchdog check disabled.
        owner.reconnecting = false;
      }
      // Reached only when one of the bridges connected.
      updateConnection(true);
      _log.info("init iPhone done, agent: " + owner.appRunning);
    } catch (Throwable t) {
      // rethrow lets checked exceptions leave init unchanged without a throws clause; run catches
      // an IOException from here like a read error.
      throw rethrow(t);
    }
  }
  
  @Override
  public void run() {
    // idCounter lives on the owner, so each new client thread gets a distinct name.
    owner.idCounter++;
    this.setName("iPhone InstrumentationClient " + owner.idCounter);
    int imageCount = 0;
    long lastReport = System.currentTimeMillis();

    boolean first = true;
    int read;
    // Seeds the marker so the watchdog's 11-second image timeout counts from thread start even
    // before any frame arrives.
    owner.appChangeMarker= System.currentTimeMillis();

    while (!stop) {
      int type = -1;
      try {
        if (!owner.connected) {
          // Reconnects at the top of the pass whenever a previous error cleared connected.
          init();
        }
        if (first) {
          _log.debug("Read data from stream");
        }
        for (int i = 0; i < 4; i++) {
          read = owner.getIn().read();
          // End of stream while reading the type marks the link down and goes to the error handler
          // below.
          if (read == -1) {
						owner.connected = false;
						updateConnection(false);
						throw new IOException("Disconnected");
          }
          owner.frameBuffer[i] = read;
        }

        type = IosInjector.composeIntLE(owner.frameBuffer, 0);
        // A complete type read proves the link works, so failCount counts only failures in a row.
        failCount = 0;
        switch (type) {
          case 1:
          case 5:
            // Refreshed before the image is read, so a slow, large frame does not trip the
            // watchdog.
            owner.appChangeMarker = System.currentTimeMillis();
            if (first) _log.debug("Screen message");
            boolean success = readScreen(type == 5);			// Read extended screen message if type 5
            // When the screen connection is up, the success and failure bookkeeping and the
            // capture count are skipped.
            if (owner.isScreenConnected()) {
              // screenshot client has taken over; skip the bookkeeping below
              first = false;
              break;
            }
            // False means the stream ended partway through the image; the next pass reconnects
            // through init.
            if (!success) {
              if (first) _log.debug("Failed to read screen");
              owner.connected = false;
              updateConnection(false);
            } else {
              failCount = 0;
              if (first) _log.debug("Read screen");
            }
            owner.appChangeMarker = System.currentTimeMillis();
            first = false;
            imageCount++;

            // Reports roughly every two minutes. Example: 12,288,000 bytes averaged over 120
            // seconds give 102,400 byte/sec, or 100 KB/sec.
            if (System.currentTimeMillis() - lastReport > (60000 * 2)) {
							long byteSec = bytesReceived / 120;
							long kbSec = byteSec / 1024;
							bytesReceived = 0;
              _log.debug("iOS total capture count (120 sec): " + imageCount + ", byte/sec: " + byteSec);
              owner.deviceInfo.setCaptureCount(imageCount);

							// A failure while recording bandwidth is reported to
							// DeviceOpenProgress and does not stop the reader.
							try {
								owner.deviceInfo.setBandwidth(kbSec);
								DeviceOpenProgress.reportPropertyDetails(owner.appiphoneDevice, "Bandwidth (KB/Sec)", "Success", Integer.valueOf((int) kbSec).toString());
						  } catch (Exception e) {
  							DeviceOpenProgress.reportPropertyError(owner.appiphoneDevice, "Bandwidth (KB/Sec)", "Failure", e);
							}
              owner.deviceInfo.setLastReport(System.currentTimeMillis());
              imageCount = 0;
              lastReport = System.currentTimeMillis();
            }
            break;

          case 2:  //initialize instrumentation settings
							owner.instrumentationVersion = readInt();
            _log.info("Instrumentation Version: " + owner.instrumentationVersion);
            break;

          case 3:  //out of focus message
              // Type 3 passes false and type 4 passes true; applyFocusState inverts the value into
              // owner.outOfFocus.
              applyFocusState(false);
            break;

          case 4:  //focus message
              applyFocusState(true);
            break;

          case 6:
            // Payload is an 8-byte little-endian double for CPU, then an 8-byte long for memory;
            // the semaphore release signals whichever thread waits for these values.
            double cpuUsage = readDouble();
            long memoryUsage = readLong();
            owner.monitorValues[0] = cpuUsage;
            owner.monitorValues[1] = memoryUsage;
            owner.monitorSemaphore.release();
            break;

          case 7:
            owner.launchStatus.set(readInt());
            _log.info("Application launch result: " + owner.launchStatus.get());
            break;

          case 14:
						// The dump is stored before the flag is set under the owner's lock, so a
						// thread woken by notifyAll sees both.
						owner.dumpResult = readDumpString();
						synchronized (owner) {
						  owner.viewAppearedFlag = true;
              owner.notifyAll();
						}
            break;

          case 16:
              if (owner.orientationRequested) {
                owner.orientationRequested = false;
              }

							// updateLandscape recomputes owner.landscape, which readScreen uses to
							// choose the rotation of later frames.
							owner.orientation = readInt();
							owner.updateLandscape();
							synchronized (owner) {
								owner.orientationReceived = true;
								owner.notifyAll();
							}
						break;

          case 0:
            // type is already 0 here, which the handler below uses to pick the disconnect path.
            throw new IOException("Disconnect message received");

          default:
            _log.warn("Unknown message type: " + type);
            break;
        }
      } catch (IOException e) {
        _log.warn("iPhone connection error: " + e.getMessage());
				failCount++;
        if (type == 0) {
          // Raises the count to at least 5, so one more failure before a successful read makes it
          // 6 and ends the thread.
          failCount = Math.max(failCount, 5);
          try {
            // In instrumented mode the thread stops and returns here, skipping the bridge cleanup
            // below; exceptions in this block are swallowed and the shared path follows.
            if (owner.isInstrumentedMode()) {
              owner.getScreenshotClient();
            }
          } catch (Exception e1) {
            _log.warn("Could not create screenshot supplier", e);
          }
          try {
            if (owner.isInstrumentedMode()) {
              String frontApp = owner.getUiAutomation().getDeviceUdid();
              if (frontApp != null && frontApp.startsWith("com.apple")) {
                failCount = 10;
              }
              owner.lastFrontApp = "";
              stop = true;
              owner.closeSocket("Closing socket because of disconnect message.", false);
              _log.info("InstrumentationClient thread exit");
              return;
            }
          } catch (Exception e1) {
          }
          owner.closeSocket("Closing socket because of disconnect message.", false);
        }
              
        owner.connected = false;
        updateConnection(false);

        // Example: the sixth failure in a row makes failCount 6, which is EXPIRED and stops the
        // loop; up to 5 retry after one second.
        ConnectionState newState = failCount > 5 ? ConnectionState.EXPIRED : ConnectionState.DISCONNECTED;
        // Closes the same bridge that init opened, chosen by appRunning.
        if (owner.appRunning) {
          owner.usbBridge.closeBridge(BridgePort.AGENT, owner.deviceInfo.getHost());
        } else {
          owner.usbBridge.closeBridge(BridgePort.MAIN, owner.deviceInfo.getHost());
        }

        if (newState == ConnectionState.DISCONNECTED) {
          // If error occurs during connect thread sleep a second and try again
          ThreadUtils.sleep(1000);
        } else {
          // If failed too many times, finish and cleanup thread
          stop = true;
        }
      }
    } //end of while

		_log.warn("InstrumentationClient thread exit");
  }

  public void applyFocusState(boolean outFocus) {
    // A true argument means the app has focus, so outOfFocus becomes false.
    owner.outOfFocus = !outFocus;
    _log.debug("Focus: " + outFocus);
    // getProxySettings must return a FocusChangeListener or null, or the cast fails; the listener
    // is told only when not on the agent bridge.
    FocusChangeListener el = (FocusChangeListener) owner.appiphoneDevice.getProxySettings();
      if (el != null && !owner.appRunning) {
        el.handleFocusChange(owner.outOfFocus);
      }
  }

  public void updateConnection(boolean result) {
    _log.debug("Connect: " + result);
    ScreenListenerManager.INSTANCE.fireNewConectionEvent(owner.appiphoneDevice, result);

		if (result) {		// Get info on connect.
			// Each successful connect starts a fresh loader thread, so device details are fetched
			// again after every reconnect.
			new DeviceInfoLoader(this).start();
	  }
	}

  private boolean readScreen(boolean extendedType) {
    try {

      // Read the remainder of the message header
      for (int i = 4; i < owner.frameBuffer.length; i++) {
        owner.frameBuffer[i] = owner.getIn().read();
      }
      // The length field at offset 4, minus 20, gives the image byte count; for example a field of
      // 1020 gives 1000 bytes.
      int pictureLen = IosInjector.composeIntLE(owner.frameBuffer, 4) - 20;
      if (pictureLen < 0) {
        throw new IOException("Invalid image length: " + pictureLen);
      }

			//Handle byte array
      if (owner.pendingBytes == null || owner.pendingBytes.length < pictureLen) {
        owner.pendingBytes = new byte[pictureLen];
      }
      //Fill the byte array
      int readBytes = 0;
      // read can return fewer bytes than asked, so the loop continues until exactly pictureLen
      // bytes have arrived.
      while (readBytes != pictureLen){
        int n =	owner.getIn().read(owner.pendingBytes, readBytes, pictureLen - readBytes);
        if(n == -1){
          return false;
        }
        readBytes += n;
				bytesReceived += n;
      }

      // The bytes are consumed first so the stream stays aligned on the next header, then dropped
      // when the screen connection has taken over.
      if (owner.isScreenConnected()) {		// If instrumented and screenshot client has taken over, ignore this read.
        return true;
      }

      ByteArrayInputStream bain = new ByteArrayInputStream(owner.pendingBytes);
      BufferedImage img = ImageIO.read(bain);
      if (img == null) {
        _log.warn("Could not decode image from device");
        // Returns true so a frame that will not decode is skipped rather than treated as a lost
        // connection.
        return true;
      }

      int imgWidth = img.getWidth();
      int imgHeight = img.getHeight();

      if(owner.reflectionDebug) {
        _log.debug("iOS handle new screen: imgWidth: " + imgWidth + ", imgHeight: " + imgHeight + 
            ",  isLandcape: " + owner.landscape + ",  getVersion(): " + owner.getDeviceModel() + 
            ", agentMode: " + owner.appRunning + ". ");
      }

      // Rotation choice: landscape with a portrait image gives 270; portrait with a landscape
      // image gives 0 for agent-mode iPads other than IPAD_2 and IPAD_3, otherwise 270; landscape
      // agent-mode iPads give 180, or 0 for iPad1_1; portrait legacy iPads give 180; anything else
      // is left as is.
      if (owner.landscape && imgWidth < imgHeight) {
        img = ImageUtils.rotate(img, Rotation._270);
				if (owner.reflectionDebug) _log.debug("1.perform transformation of 270.");
      } else if (!owner.landscape && imgWidth > imgHeight) {
				if (owner.appRunning && owner.deviceInfo.getIosDevice().isPad() && owner.getDeviceModel() !=
						IPhoneModel.IPAD_2 && owner.getDeviceModel() != IPhoneModel.IPAD_3) {
					img = ImageUtils.rotate(img, Rotation._0);
					if (owner.reflectionDebug) _log.debug("2.perform transformation of 0.");
				} else {
					img = ImageUtils.rotate(img, Rotation._270);
					if (owner.reflectionDebug) _log.debug("3.perform transformation of 270.");
				}
			} else if (owner.landscape && owner.appRunning && owner.deviceInfo.getIosDevice().isPad()) {
				if (owner.deviceInfo.getIosDevice() != DeviceModel.iPad1_1) {
					img = ImageUtils.rotate(img, Rotation._180);
					if (owner.reflectionDebug) _log.debug("5.perform transformation of 180.");
				} else {
					img = ImageUtils.rotate(img, Rotation._0);
					if (owner.reflectionDebug) _log.debug("4.perform transformation of 0.");
				}
      } else if (!owner.landscape && isLegacyIpad(owner.appiphoneDevice, owner.deviceInfo)) {
        img = ImageUtils.rotate(img, Rotation._180);
				if (owner.reflectionDebug) _log.debug("6.perform transformation of 180.");
			} else {
				if (owner.reflectionDebug) _log.debug("7.didn't perform transformation.");
      }

      //deliver the picture
      owner.updateImage(extendedType, img);

    } catch (Throwable t) {
      // Exceptions, including IOException, go to run's handler unchanged.
      throw rethrow(t);
    }

    //Done
    return true;
  }

   private boolean isLegacyIpad(IosDevice dev, DeviceInfo info) {

		EnumSet<DeviceModel> legacyIPads = EnumSet.of(DeviceModel.iPad3_1, DeviceModel.iPad3_2,
			 DeviceModel.iPad3_3,
			 DeviceModel.iPad3_4, DeviceModel.iPad3_5, DeviceModel.iPad3_5,
			 DeviceModel.iPad2_5, DeviceModel.iPad2_6,
			 DeviceModel.iPad2_7,
			 DeviceModel.iPad4_1, DeviceModel.iPad4_2,
			 DeviceModel.iPad4_3
			 );
      // True only for devices below iOS 7 whose model is in the set.
      return !dev.isIos7Plus() && legacyIPads.contains(info.getIosDevice());
   }

  public String readDumpString() {
    try {
      // The dump header is 24 bytes, and its first four hold the body length.
      int[] dumpHeader = new int[24];
      for(int i = 0; i < dumpHeader.length; i++) {
	int read = owner.getIn().read();
	dumpHeader[i] = read;
      }
      int dumpLength = IosInjector.composeIntLE(dumpHeader, 0);
      if (dumpLength < 0) {
        throw new IOException("Invalid dump length: " + dumpLength);
      }
      // Read the body of the message, which contains the dump string
      byte[] dumpBytes = new byte[dumpLength];
      int dumpRead = 0;
      // Loops until the whole body has arrived; an end of stream in the middle throws.
      while(!(dumpRead == dumpLength)){
	int n =	owner.getIn().read(dumpBytes, dumpRead, (dumpLength - dumpRead));
	if(n == -1) {
	  throw new IOException("Dump Read Error"); 
	}
	dumpRead += n;
      }
      if (dumpBytes.length > 16) {
        // Logs only the text past the first 16 bytes of the body; the returned string still
        // contains all of it.
        _log.debug("Dump : " + new String(dumpBytes, 16, (dumpBytes.length - 16)).trim()); 
      }
      // Decoded with the platform default charset.
      return new String(dumpBytes);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  //read 4 bytes int (little endian)
  public int readInt() throws IOException {
    byte[] b = new byte[4];
    // readFully reads exactly four bytes or throws, so the stream never stops partway through a
    // value.
    IOUtils.readFully(owner.getIn(), b);
    return IosInjector.readShortLE(b, 0);
  }

  //read double
  public double readDouble() throws IOException {
    byte[] b = new byte[8];
    IOUtils.readFully(owner.getIn(), b);

    // Eight bytes read as a little-endian IEEE 754 double.
    return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getDouble();
  }

  public long readLong() throws IOException {
    byte[] b = new byte[8];
    IOUtils.readFully(owner.getIn(), b);

    return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong();
  }

  // Rethrows any throwable, including checked ones, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
