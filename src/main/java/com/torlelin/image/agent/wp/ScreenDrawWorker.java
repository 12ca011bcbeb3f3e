/*
 * Repeatedly fetches one sliced image from the reader's screen client, turns it into a ScreenDraw,
 * applies it to the reader's currentImage and publishes the result as a capture event. Bandwidth
 * and frame counts are reported every two minutes, and a call to the reader's throttle paces each
 * pass. The loop ends when setStop is called or on the first error, which also closes the reader.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPSlicedImage;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.utils.concurrent.Timeout;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

class ScreenDrawWorker
  implements Runnable
{
  /**
   * Set by setStop, including from WPScreenReaderCloud when a newer reader takes over the same
   * serial, and checked once per loop pass.
   */
  boolean stop;
  final WPScreenReaderCloud reader;

  public ScreenDrawWorker(WPScreenReaderCloud screenReader) {
    this.reader = screenReader;
    this.stop = false;
  }

  public void setStop() {
    this.stop = true;
  }

  public boolean isStopped() {
    return this.stop;
  }

  /**
   * When metadata is present and is not the "NOT_SUPPORTED_YET_FOR_WP" marker, it supplies
   * orientation and size; bad JSON falls back to an empty ScreenDraw. In every case the whole
   * payload becomes the reset instruction.
   */
  private ScreenDraw parseDraw(WPSlicedImage slicedImage) {
    byte[] slicesData = slicedImage.getSlicesData();

    ScreenDraw draw = null;

    if (!"NOT_SUPPORTED_YET_FOR_WP".equals(slicedImage.getJsonMetadata())) {
      try {
        draw = new Gson().fromJson(slicedImage.getJsonMetadata(), ScreenDraw.class);

        int i = draw.getOrientation();
        // Compares against the static orientation shared by all readers and resizes the device
        // display only on a change, using the metadata's width and height.
        if (i != ScreenReaderBase.orientation) {
          ScreenReaderBase.orientation = i;
          this.reader.device.setDisplaySize(ScreenReaderBase.orientation, new Dimension(draw.getWidth(), draw.getHeight()));
        }
      }
      catch (RuntimeException e)
      {
        WPScreenReaderCloud.log.error("Can not get screen metadata. ", e);
        draw = new ScreenDraw();
      }
    }
    else {
      draw = new ScreenDraw();
    }

    // the whole payload is treated as a full-frame reset image
    DrawInstraction resetInstraction = new DrawInstraction();
    resetInstraction.setData(slicesData);
    draw.setReset(true);
    draw.setResetInstraction(resetInstraction);

    return draw;
  }

  /**
   * For reset draws, the whole payload goes to the reset instruction; otherwise each instruction
   * gets its own byte range. For example, offset_in_bytes 100 with size 50 copies bytes 100 to
   * 149.
   */
  private ScreenDraw decodeSlicedDraw(WPSlicedImage slicedImage) {
    Gson gson = new Gson();
    byte[] slicesData = slicedImage.getSlicesData();
    ScreenDraw draw = gson.fromJson(slicedImage.getJsonMetadata(), ScreenDraw.class);
    if (draw.isResetIOS()) {
      draw.getResetInstraction().setData(slicesData);
    } else {
      for (int i = 0; i < draw.getInstractions().length; i++) {
        DrawInstraction instraction = draw.getInstractions()[i];
        instraction.setData(Arrays.copyOfRange(slicesData, instraction.getOffset_in_bytes(), instraction.getOffset_in_bytes() + instraction.getSize()));
      }
    }

    return draw;
  }

  /**
   * Returns how many encoded bytes were decoded, which feeds the bandwidth stats; a null draw only
   * logs a warning and returns 0.
   */
  private long applyDraw(ScreenDraw draw) throws IOException
  {
    long byteCount = 0L;
    if (draw != null) {
      byte[] bytes = null;
      BufferedImage image = null;
      // A reset replaces currentImage with the decoded image, rotated first when the device has an
      // orientation transformer.
      if (draw.isResetIOS()) {
        bytes = draw.getResetInstraction().getData();
        byteCount += bytes.length;
        BufferedImage resetImage = ImageIO.read(new ByteArrayInputStream(bytes));
        WPTransformer transformer = this.reader.device.getOrientationTransformer();
        if (transformer != null) {
          this.reader.currentImage.set(transformer.rotateImage(resetImage));
        }
        else {
          this.reader.currentImage.set(resetImage);
        }
      }
      else {
        // Slices are painted in place onto the existing image at each instruction's x and y, so an
        // earlier reset image is required; without one the worker throws and stops.
        image = this.reader.currentImage.get();
        if (image == null) {
          String message = "Current image does not exist. Cannot update image with slices data";
          WPScreenReaderCloud.log.error(message);
          throw new RuntimeException(message);
        }

        for (int i = 0; i < draw.getInstractions().length; i++) {
          DrawInstraction instraction = draw.getInstractions()[i];
          bytes = instraction.getData();
          byteCount += bytes.length;
          BufferedImage sliceImage = ImageIO.read(new ByteArrayInputStream(bytes));
          image.getGraphics().drawImage(sliceImage, instraction.getX(), instraction.getY(), null);
        }
      }
    }
    else {
      WPScreenReaderCloud.log.warn("Cannot get sliced image from Windows Phone device");
    }

    return byteCount;
  }

  public void run() {
    long statsStart = System.currentTimeMillis();
    long byteCount = 0L;
    long frameCount = 0L;

    int i = 0;
    while (!this.stop) {
      try {
        // markNow starts the pacing interval, and the throttle call at the end of the pass closes
        // it with a 50 ms timeout.
        this.reader.throttle.markNow();
        WPScreenReaderCloud.log.trace("getOneSlicedImage. Iteration: " + ++i);
        WPSlicedImage slicedImage = this.reader.screenClient.getOneSlicedImage();
        ScreenDraw draw = parseDraw(slicedImage);
        byteCount += applyDraw(draw);

        frameCount += 1L;

        // The frame number passed here is frameCount, which restarts at zero after each stats
        // report.
        ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(this.reader.currentImage.get(), (int)frameCount, this.reader.device));

        // report bandwidth and frame statistics roughly every two minutes
        long elapsedSeconds = (System.currentTimeMillis() - statsStart) / 1000L;
        // Requiring more than 120 s keeps the divisor above zero. For example, 24,576,000 bytes
        // over 121 s gives 203,107 bytes/s, reported as 198 KB/s.
        if (elapsedSeconds > 120L) {
          long bytesPerSecond = byteCount / elapsedSeconds;
          WPScreenReaderCloud.log.info("Screen stats for " + this.reader.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSecond + ", frames: " + frameCount);
          this.reader.deviceInfo.setFrameCount(frameCount);
          try
          {
            this.reader.deviceInfo.setBandwidthKb(bytesPerSecond / 1024L);
            Integer bandwidthKb = Integer.valueOf((int)(bytesPerSecond / 1024L));
            DeviceOpenProgress.reportPropertyDetails(this.reader.device, "Bandwidth (KB/Sec)", "Success", bandwidthKb.toString());
          }
          catch (Exception e) {
            // A failure to report bandwidth is recorded as a property error and does not end the
            // loop.
            DeviceOpenProgress.reportPropertyError(this.reader.device, "Bandwidth (KB/Sec)", "Failure", e);
          }

          this.reader.deviceInfo.setLastUpdate(System.currentTimeMillis());
          // The counters and the timing window start again after each report.
          byteCount = 0L;
          frameCount = 0L;
          statsStart = System.currentTimeMillis();
        }
        this.reader.throttle.throttle(Timeout.ofMillis(50L));
        DeviceOpenProgress.reportProperty(this.reader.device, "Get Device Image", "Success");
      } catch (Throwable t) {
        // Any Throwable, including one from the fetch, ends the worker: it reports the failure,
        // closes the whole reader and leaves the loop without retrying.
        DeviceOpenProgress.reportPropertyDetails(this.reader.device, "Get Device Image", "Failure", t.getMessage());
        WPScreenReaderCloud.log.error("Error reading images", t);
        this.reader.close();
        break;
      }
    }
  }
}
