package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.ScreenFrame;
import com.torlelin.device.screen.ScreenListenerManager;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

class FrameReaderThread extends Thread
{
  private Socket socket = null;
  final WPScreenReaderLocal reader;

  FrameReaderThread(WPScreenReaderLocal s, String paramString)
  {
    super(paramString);
    reader = s;
  }

  public void run()
  {
    boolean deviceFound = false;
    closeSocket();
    while (!reader.stopped.get())
    {
      try
      {
        if (!deviceFound)
        {
          try {
            WPDeviceManager.getInstance().setupDevice(reader.device);

            closeSocket();
            socket = new Socket();
            socket.connect(new InetSocketAddress(reader.host, reader.port), 10000);
            socket.setSoTimeout(10000);
            reader.in = new DataInputStream(socket.getInputStream());
            ScreenListenerManager.INSTANCE.fireNewConectionEvent(reader.device, true);
          } catch (Exception localException1) {
            closeSocket();
            Thread.sleep(5000L);
            continue;
          }
        }
        // fixed-size little-endian frame header, followed by the encoded image
        byte[] arrayOfByte = new byte[108];

        reader.readFully(arrayOfByte, reader.in);
        ByteBuffer localByteBuffer = ByteBuffer.wrap(arrayOfByte);
        localByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (localByteBuffer.getInt() == 1)
        {
          int i = 0;

          localByteBuffer.getInt();
          i = localByteBuffer.getInt();

          int j = localByteBuffer.getInt();

          int k = localByteBuffer.getInt();
          int m = localByteBuffer.getInt();
          int n = 0;
          if (m < 0) {
            throw new IOException("Invalid frame size: " + m);
          }

          if (i != ScreenReaderBase.orientation) {
            ScreenReaderBase.orientation = i;
            reader.device.setDisplaySize(ScreenReaderBase.orientation, new Dimension(j, k));
          }

          while (n < m) {
            if (n >= reader.bufferSize) {
              growBuffer(n, m);
            }
            int read = reader.in.read(reader.buffer, n, Math.min(m, reader.bufferSize) - n);
            if (read < 0) {
              throw new EOFException("Screen stream closed while reading a frame");
            }
            n += read;
          }

          BufferedImage localBufferedImage = ImageIO.read(new ByteArrayInputStream(reader.buffer));
          reader.latestImage.set(reader.device.getOrientationTransformer().rotateImage(localBufferedImage));
          ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(reader.latestImage.get(), reader.imageVersion.incrementAndGet(), reader.device));

          ScreenListenerManager.INSTANCE.fireNewConectionEvent(reader.device, true);
          deviceFound = true;
          reader.imageRequested.set(true);
        }
      }
      catch (Exception localException2) {
        if ("Fail to read buffer".equals(localException2.getMessage())) {
          if (reader.bufferFilled) {
            reader.log.warn("Cannot get image from Windows Phone screen");
            reader.bufferFilled = false;
          }
        }
        else localException2.printStackTrace();
        closeSocket();
        ThreadUtils.sleep(1000L);
        deviceFound = false;
      }
    }
    closeSocket();
  }

  private void growBuffer(int filled, int frameSize)
  {
    int size = (int) Math.min((long) frameSize, Math.max(65536L, (long) reader.bufferSize * 2L));
    byte[] grown = new byte[size];
    if (filled > 0) {
      System.arraycopy(reader.buffer, 0, grown, 0, filled);
    }
    reader.buffer = grown;
    reader.bufferSize = size;
  }

  private void closeSocket()
  {
    if (socket == null) {
      return;
    }
    try
    {
      socket.close();
    } catch (Exception localException) {
      reader.log.warn(localException);
    }
    socket = null;

    ScreenListenerManager.INSTANCE.fireNewConectionEvent(reader.device, false);
  }
}
