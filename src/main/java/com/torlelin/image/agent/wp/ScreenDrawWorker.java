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
  boolean stop;
  final WPScreenReaderCloud reader;

  public ScreenDrawWorker(WPScreenReaderCloud paramWPScreenReaderCloud) {
    this.reader = paramWPScreenReaderCloud;
    this.stop = false;
  }

  public void setStop() {
    this.stop = true;
  }

  public boolean isStopped() {
    return this.stop;
  }

  private ScreenDraw parseDraw(WPSlicedImage paramWPSlicedImage) {
    byte[] arrayOfByte = paramWPSlicedImage.getSlicesData();

    ScreenDraw localScreenDraw = null;

    if (!"NOT_SUPPORTED_YET_FOR_WP".equals(paramWPSlicedImage.getJsonMetadata())) {
      try {
        localScreenDraw = new Gson().fromJson(paramWPSlicedImage.getJsonMetadata(), ScreenDraw.class);

        int i = localScreenDraw.getOrientation();
        if (i != ScreenReaderBase.orientation) {
          ScreenReaderBase.orientation = i;
          this.reader.device.setDisplaySize(ScreenReaderBase.orientation, new Dimension(localScreenDraw.getWidth(), localScreenDraw.getHeight()));
        }
      }
      catch (RuntimeException localRuntimeException)
      {
        WPScreenReaderCloud.log.error("Can not get screen metadata. ", localRuntimeException);
        localScreenDraw = new ScreenDraw();
      }
    }
    else {
      localScreenDraw = new ScreenDraw();
    }

    // the whole payload is treated as a full-frame reset image
    DrawInstraction localDrawInstraction = new DrawInstraction();
    localDrawInstraction.setData(arrayOfByte);
    localScreenDraw.setReset(true);
    localScreenDraw.setResetInstraction(localDrawInstraction);

    return localScreenDraw;
  }

  private ScreenDraw decodeSlicedDraw(WPSlicedImage paramWPSlicedImage) {
    Gson localGson = new Gson();
    byte[] arrayOfByte = paramWPSlicedImage.getSlicesData();
    ScreenDraw localScreenDraw = localGson.fromJson(paramWPSlicedImage.getJsonMetadata(), ScreenDraw.class);
    if (localScreenDraw.isResetIOS()) {
      localScreenDraw.getResetInstraction().setData(arrayOfByte);
    } else {
      for (int i = 0; i < localScreenDraw.getInstractions().length; i++) {
        DrawInstraction localDrawInstraction = localScreenDraw.getInstractions()[i];
        localDrawInstraction.setData(Arrays.copyOfRange(arrayOfByte, localDrawInstraction.getOffset_in_bytes(), localDrawInstraction.getOffset_in_bytes() + localDrawInstraction.getSize()));
      }
    }

    return localScreenDraw;
  }

  private long applyDraw(ScreenDraw paramScreenDraw) throws IOException
  {
    long l = 0L;
    if (paramScreenDraw != null) {
      byte[] arrayOfByte = null;
      BufferedImage localBufferedImage1 = null;
      if (paramScreenDraw.isResetIOS()) {
        arrayOfByte = paramScreenDraw.getResetInstraction().getData();
        l += arrayOfByte.length;
        BufferedImage localBufferedImage2 = ImageIO.read(new ByteArrayInputStream(arrayOfByte));
        WPTransformer localWPTransformer = this.reader.device.getOrientationTransformer();
        if (localWPTransformer != null) {
          this.reader.currentImage.set(localWPTransformer.rotateImage(localBufferedImage2));
        }
        else {
          this.reader.currentImage.set(localBufferedImage2);
        }
      }
      else {
        localBufferedImage1 = this.reader.currentImage.get();
        if (localBufferedImage1 == null) {
          String str1 = "Current image does not exist. Cannot update image with slices data";
          WPScreenReaderCloud.log.error(str1);
          throw new RuntimeException(str1);
        }

        for (int i = 0; i < paramScreenDraw.getInstractions().length; i++) {
          DrawInstraction localDrawInstraction = paramScreenDraw.getInstractions()[i];
          arrayOfByte = localDrawInstraction.getData();
          l += arrayOfByte.length;
          BufferedImage localBufferedImage3 = ImageIO.read(new ByteArrayInputStream(arrayOfByte));
          localBufferedImage1.getGraphics().drawImage(localBufferedImage3, localDrawInstraction.getX(), localDrawInstraction.getY(), null);
        }
      }
    }
    else {
      WPScreenReaderCloud.log.warn("Cannot get sliced image from Windows Phone device");
    }

    return l;
  }

  public void run() {
    long l1 = System.currentTimeMillis();
    long l2 = 0L;
    long l3 = 0L;

    int i = 0;
    while (!this.stop) {
      try {
        this.reader.throttle.markNow();
        WPScreenReaderCloud.log.trace("getOneSlicedImage. Iteration: " + ++i);
        WPSlicedImage localWPSlicedImage1 = this.reader.screenClient.getOneSlicedImage();
        ScreenDraw localScreenDraw = parseDraw(localWPSlicedImage1);
        l2 += applyDraw(localScreenDraw);

        l3 += 1L;

        ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(this.reader.currentImage.get(), (int)l3, this.reader.device));

        // report bandwidth and frame statistics roughly every two minutes
        long l4 = (System.currentTimeMillis() - l1) / 1000L;
        if (l4 > 120L) {
          long l5 = l2 / l4;
          WPScreenReaderCloud.log.info("Screen stats for " + this.reader.deviceInfo.getSerialNumber() + " bytes/sec: " + l5 + ", frames: " + l3);
          this.reader.deviceInfo.setFrameCount(l3);
          try
          {
            this.reader.deviceInfo.setBandwidthKb(l5 / 1024L);
            Integer localInteger = Integer.valueOf((int)(l5 / 1024L));
            DeviceOpenProgress.reportPropertyDetails(this.reader.device, "Bandwidth (KB/Sec)", "Success", localInteger.toString());
          }
          catch (Exception localException) {
            DeviceOpenProgress.reportPropertyError(this.reader.device, "Bandwidth (KB/Sec)", "Failure", localException);
          }

          this.reader.deviceInfo.setLastUpdate(System.currentTimeMillis());
          l2 = 0L;
          l3 = 0L;
          l1 = System.currentTimeMillis();
        }
        this.reader.throttle.throttle(Timeout.ofMillis(50L));
        DeviceOpenProgress.reportProperty(this.reader.device, "Get Device Image", "Success");
      } catch (Throwable localThrowable) {
        DeviceOpenProgress.reportPropertyDetails(this.reader.device, "Get Device Image", "Failure", localThrowable.getMessage());
        WPScreenReaderCloud.log.error("Error reading images", localThrowable);
        this.reader.close();
        break;
      }
    }
  }
}
