/*
 * Finds an image's format either by probing its content with ImageIO readers or from the file-name
 * extension.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

public class ImageFiles {
	/**
	 * Returns the first matching reader's format name. Returns null when ImageIO can make no
	 * stream from source or no reader recognizes it. The stream is closed in every case.
	 */
	public static String getImageFormat(Object source) {
		ImageInputStream input = null;
		try {
			input = ImageIO.createImageInputStream(source);
			if (input == null) {
				return null;
			}
			Iterator<ImageReader> iterator = ImageIO.getImageReaders(input);
			if (!iterator.hasNext()) {
				return null;
			}
			ImageReader reader = iterator.next();
			return reader.getFormatName();
		} catch (IOException e) {
			// An IOException is rethrown as InternalException, built from that exception's cause.
			throw new InternalException(e.getCause(), "failed to get image-format for simulate " + "capture", "");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
	}

	/**
	 * For example, "shot.PNG" gives "PNG". A name with no extension comes back whole, so the bare
	 * string "png" also passes the checks below.
	 */
	private static String getExtension(String source) {
		int extIndex;
		if ((extIndex = FilenameUtils.indexOfExtension(source)) != -1) {
			source = source.substring(extIndex + 1);
		}
		return source;
	}

	public static boolean isImageFile(String source) {
		String extension = getExtension(source);
		return "png".equalsIgnoreCase(extension) || "bmp".equalsIgnoreCase(extension)
			|| "jpeg".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension);
	}

	/**
	 * Same as isImageFile but without bmp.
	 */
	public static boolean isPngOrJpeg(String source) {
		String extension = getExtension(source);
		return "png".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)
			|| "jpg".equalsIgnoreCase(extension);
	}

}
