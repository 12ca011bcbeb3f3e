/*
 * Pulls screen frames from a device over a plain socket and publishes them as capture events. Each
 * pass either reconnects after device setup, or reads one 108-byte little-endian header plus its
 * encoded image, rotates the image and stores it in the reader's latestImage. Any failure closes
 * the socket, waits one second and forces a reconnect, until the reader's stopped flag is set. The
 * reader object owns the stream, buffer and buffer size that this thread reads and grows.
 */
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

  FrameReaderThread(WPScreenReaderLocal screenReader, String name)
  {
    super(name);
    reader = screenReader;
  }

  public void run()
  {
    boolean deviceFound = false;
    closeSocket();
    // The stop flag is checked only at the top of each pass, so a pass already in progress
    // finishes first, including a reconnect wait.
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
          } catch (Exception e) {
            // Setup or connect failures retry every 5 s and do not go through the frame error
            // handling below.
            closeSocket();
            Thread.sleep(5000L);
            continue;
          }
        }
        // fixed-size little-endian frame header, followed by the encoded image
        byte[] header = new byte[108];

        reader.readFully(header, reader.in);
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // If the first field is not 1, the rest of the header is ignored and the next pass reads
        // another 108 bytes as a fresh header.
        if (headerBuffer.getInt() == 1)
        {
          int orientation = 0;

          // The second field is read only to step past it.
          headerBuffer.getInt();
          orientation = headerBuffer.getInt();

          int width = headerBuffer.getInt();

          int height = headerBuffer.getInt();
          int frameSize = headerBuffer.getInt();
          int filled = 0;
          if (frameSize < 0) {
            throw new IOException("Invalid frame size: " + frameSize);
          }

          // The orientation field is static in ScreenReaderBase, so a change seen here updates the
          // value shared by all readers; the display size is set only when the orientation
          // changes.
          if (orientation != ScreenReaderBase.orientation) {
            ScreenReaderBase.orientation = orientation;
            reader.device.setDisplaySize(ScreenReaderBase.orientation, new Dimension(width, height));
          }

          // Reads until frameSize bytes are in the buffer, growing it whenever filled reaches
          // bufferSize; a frameSize of zero skips reading entirely.
          while (filled < frameSize) {
            if (filled >= reader.bufferSize) {
              growBuffer(filled, frameSize);
            }
            // Each read asks for at most the room left below min(frameSize, bufferSize), so it
            // never writes past the buffer or beyond the frame.
            int read = reader.in.read(reader.buffer, filled, Math.min(frameSize, reader.bufferSize) - filled);
            if (read < 0) {
              throw new EOFException("Screen stream closed while reading a frame");
            }
            filled += read;
          }

          BufferedImage image = ImageIO.read(new ByteArrayInputStream(reader.buffer));
          reader.latestImage.set(reader.device.getOrientationTransformer().rotateImage(image));
          ScreenListenerManager.INSTANCE.fireNewCaptureEvent(new ScreenFrame(reader.latestImage.get(), reader.imageVersion.incrementAndGet(), reader.device));

          ScreenListenerManager.INSTANCE.fireNewConectionEvent(reader.device, true);
          deviceFound = true;
          reader.imageRequested.set(true);
        }
      }
      catch (Exception e) {
        // A failure with this message logs a warning only while bufferFilled is true and then
        // clears it, so repeats stay quiet; any other exception prints a stack trace.
        if ("Fail to read buffer".equals(e.getMessage())) {
          if (reader.bufferFilled) {
            reader.log.warn("Cannot get image from Windows Phone screen");
            reader.bufferFilled = false;
          }
        }
        else e.printStackTrace();
        closeSocket();
        ThreadUtils.sleep(1000L);
        deviceFound = false;
      }
    }
    closeSocket();
  }

  /**
   * Doubles the buffer, to at least 64 KiB but capped at frameSize, and keeps the first filled
   * bytes. The long arithmetic stops the doubling from overflowing int. For example, with
   * bufferSize 65536 and frameSize 200000, the buffer grows to 131072 and then to 200000.
   */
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

  /**
   * Fires a disconnected event only when an open socket was actually closed, so repeated calls
   * send nothing.
   */
  private void closeSocket()
  {
    if (socket == null) {
      return;
    }
    try
    {
      socket.close();
    } catch (Exception e) {
      reader.log.warn(e);
    }
    socket = null;

    ScreenListenerManager.INSTANCE.fireNewConectionEvent(reader.device, false);
  }
}
