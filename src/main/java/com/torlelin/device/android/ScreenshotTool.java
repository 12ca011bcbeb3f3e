/*
 * Command-line tool that repeatedly opens the minicap agent for the serial given as its first
 * argument and streams the frames to disk through ScreenListener. Each outer pass registers a new
 * listener, then polls every 10 ms until that listener's stop flag is set or the agent no longer
 * reports running. saveScreenshot writes one JPEG per frame index under the product temp
 * directory, and convertImage decodes a frame and returns null on failure.
 */
package com.torlelin.device.android;

import com.torlelin.device.android.minicap.AgentFactory;
import com.torlelin.device.android.minicap.MinicapService;
import com.torlelin.device.Orientation;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.logging.SimpleLoggerFactory;
import com.torlelin.utils.CommonFuncs;
import com.torlelin.utils.Lambdas;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadUtils;
import com.torlelin.utils.concurrent.Disconnectable;
import com.torlelin.utils.concurrent.Timeout;

import com.android.ddmlib.IDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streams device screenshots to disk.
 * Arguments:
 * 1: serial number
 */
class ScreenshotTool
{
    private static AbstractLambdaLogger log;

    static {
        // The default factory is set before the logger is created, so the logger comes from
        // SimpleLoggerFactory.
        AbstractLambdaLogger.setDefaultFactory(SimpleLoggerFactory.class);
        log = AbstractLambdaLogger.getLogger(ScreenshotTool.class);
    }

    public static void main(String[] args)
    {
        // Running with no arguments throws ArrayIndexOutOfBoundsException here.
        String serial = args[0];
        StudioConfiguration.setProductName("seetest");
        AtomicBoolean frameReceived = new AtomicBoolean(false);

        AgentFactory manager = AgentFactory.getInstance();
        boolean finished = false;
        Orientation orientation = null;
        IDevice idevice = null;

        while (!finished) {
            // A new flag on each pass, so a stop from the previous listener does not end the next
            // pass at once.
            AtomicBoolean differentOrientation = new AtomicBoolean(false);
            MinicapService minicap = manager.openAgent(serial, null, idevice, null);
            minicap.waitForState(new ScreenListener(frameReceived, differentOrientation, manager, serial), 500L);
            // wait until the listener finishes or the agent stops running:
            while (!differentOrientation.get() && Lambdas.ofValue(manager.openAgent(serial, null)).mapOrDefault(MinicapService::isRunning, true).get()) {
                ThreadUtils.sleep(Timeout.of(10));

                if (finished) {
                    Lambdas.ofValue(manager.openAgent(serial, null)).consume(Disconnectable::disconnect);
                }

                if (frameReceived.get()) {
                    // Orientation is read only after a frame has arrived, and the previous value
                    // is the default.
                    orientation = Lambdas.ofValue(manager.openAgent(serial, null)).mapOrDefault(MinicapService::getDevice, orientation).get();
                }
            }
        }

        log.trace("Orientation at the end = ", orientation);
    }

    static void saveScreenshot(long screenShotNumber, byte[] data)
    {
        FileOutputStream o = null;
        File fileName = null;
        try {
            File fileDir = new File(TempFileManager.getInstance().getProductDir(), "androidScreenshots");
            // For example frame 7 is saved as img7.jpeg, and a repeated index overwrites the
            // earlier file.
            fileName = new File(fileDir, "img" + screenShotNumber + ".jpeg");
            // mkdir creates only the last directory level and does nothing if it already exists.
            fileDir.mkdir();
            o = new FileOutputStream(fileName);
            o.write(data);
            log.debug("Saved ", fileName.getAbsolutePath());
        } catch (Exception e) {
            // Errors are logged and not thrown, so one bad frame does not stop the stream.
            log.error("An error in writing into file ", fileName == null ? "null" : fileName.getAbsolutePath(), e);
        } finally {
            // The stream is closed on both success and failure.
            CommonFuncs.closeQuietly(o, log);
        }
    }

    static BufferedImage convertImage(ScreenDraw frame, long number)
    {
        BufferedImage img = null;
        try {
            img = UiAutomatorScreenClient.decodeDraw(frame, false);
        }
        catch (Exception e) {
            log.error("Could not convert image #" + number, e);
        }
        return img;
    }
}
