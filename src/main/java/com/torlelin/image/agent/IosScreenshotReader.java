package com.torlelin.image.agent;

import com.torlelin.device.ios.DeviceUtils;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.LongBuffer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Reads a screenshot from an iOS device. Images from iOS 9 and later are
 * decoded with ImageIO, older ones with {@link IcoReader}.
 */
public final class IosScreenshotReader {
	public static BufferedImage readScreenshot(ExperideviceLibrary.experi_screenshotr_t screenshotr_t, Double iOSVersion, String deviceId) {
		PointerByReference screenshot_buffer_p = new PointerByReference();
		LongBuffer size_p = LongBuffer.allocate(1);
// acquire the image from the device:
		int get_one_screen_err_code = ExperideviceLibrary.get_one_screen(
				screenshotr_t, screenshot_buffer_p, size_p);
		// A non-zero native error code means no buffer was returned, so nothing is freed here.
		if (get_one_screen_err_code != 0) {
			throw new InternalException(null, "Could not acquire image from device, error code: " + get_one_screen_err_code, InternalException.DEVICE_INTERACTION);
		}
		Pointer pointed_bytes = screenshot_buffer_p.getValue();
// convert to a byte array:
		byte[] bytes = pointed_bytes.getByteArray(0, new Long(size_p.get()).intValue());
		// lets check ios version
		if (iOSVersion == null) {
			iOSVersion = DeviceUtils.getOsVersion(deviceId);
		}
		BufferedImage image = null;
		// If the version is still unknown, the image is read with ImageIO. A decode failure is
		// logged and null is returned.
		if ((iOSVersion != null) && (iOSVersion >= 9.0)) {
			try {
				image = decodeImage(bytes);
			} catch (IOException e) {
				Logger.getLogger(IosScreenshotReader.class).error("Could not read image from ios9 device", e);
			}
		} else {
			image = new IcoReader(bytes).toBufferedImage();
		}
		// Frees the native buffer after both paths have finished copying from it.
		ExperideviceLibrary.experifree(pointed_bytes);
		return image;

	}

	private static BufferedImage decodeImage(byte[] bytes) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bytes));

	}
}
