/*
 * Holds one captured image, first in memory and later through its source, and derives thumbnails
 * from it. The public constructor wraps the image in source and starts a SaveImageThread. That
 * thread saves the file, puts a PhantomFileRef on the shared referenceQueue and in savedRefs, and
 * then clears image. The daemon thread started in the static block waits on that queue and deletes
 * the file once the CachedImage is unreachable. Readers copy image to a local first, because the
 * saving thread may null it at any moment.
 */
package com.torlelin.imagecache;

import com.torlelin.image.ImageUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CachedImage {

    protected static ReferenceQueue<CachedImage> referenceQueue = new ReferenceQueue<CachedImage>();
    protected CachedFile savedRef = null;
    protected BufferedImage image = null;
    com.torlelin.recorder.ImageWrapper source = null;
    BufferedImage thumbnail = null;
    static Logger _log = Logger.getLogger(CachedImage.class);
    /**
     * Keeps each PhantomFileRef strongly reachable until cleanup removes it; a reference object
     * that is itself collected is never queued, so its file would stay.
     */
    protected static LinkedList<CachedFile> savedRefs = new LinkedList<CachedFile>();

    static {
        // Daemon, so the endless cleanup loop does not keep the JVM running at exit.
        Thread thread = new CacheCleanupThread("Image Temporary Files cleanup");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    protected static void deleteCachedFile(CachedFile fileRef) {
        File file = fileRef.getFile();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(file.lastModified());
        file.delete();
    }


    protected CachedImage() {

    }

    /**
     * Writes image as PNG while it is still in memory; otherwise, or if that write throws, copies
     * source's file. Returns false only when the copy fails.
     */
    public boolean saveImageTo(File imageFile) {
        // local copy: the saving thread may clear the field concurrently
        BufferedImage image = this.image;
        if (image != null) {
            try {
                ImageUtils.savePng(image, imageFile);
                return true;
            } catch (Exception e) {
                _log.error("Can't write file", e);
            }
        }
        try {
            FileUtils.copyFile(source.getFile(), imageFile);
            return true;
        } catch (Exception e) {
            _log.error("Failed to copy file", e);
            return false;
        }
    }

    public File getFile() {
        return source.getFile();
    }

    public CachedImage(BufferedImage _image) {
        this.image = _image;
        source = new com.torlelin.recorder.ImageWrapper(_image);
        SaveImageThread savingThread = new SaveImageThread(this, "Save image to file");
        savingThread.start();
    }

    /**
     * Does nothing for a null size or when source yields no image; a null crop, or one lying
     * wholly outside the image, becomes the full image.
     */
    public void createThumbnail(Rectangle crop, Dimension thumbnailSize, ScaleMode mode) {
        if (thumbnailSize == null) {
            return;
        }
        BufferedImage image = source.readImage();
        if (image == null) {
            return;
        }
        if (crop == null) {
            crop = new Rectangle(image.getWidth(), image.getHeight());
        }
        if (crop.x > image.getWidth() || crop.y > image.getHeight() || crop.x + crop.width < 0
                || crop.y + crop.height < 0) {
            _log.warn("Crop image isn't in image borders! Element recognition is problematic.");
            crop = new Rectangle(image.getWidth(), image.getHeight());
        }
        //Generate thumbnail:
        image = ImageUtils.cropToRectangle(image, crop);
        
		// STRETCH scales when either crop side is at most the target side, and SHRINK when either
		// side exceeds it; otherwise both keep the crop, while STRETCH_OR_SHRINK always scales.
		// For a 200x100 crop and a 150x150 target, both STRETCH and SHRINK scale. A failed scale
		// is printed and leaves the previous thumbnail.
		switch(mode) {
			case STRETCH_OR_CROP:
				if (crop.getHeight() <= thumbnailSize.height || crop.getWidth() <= thumbnailSize.width) {
					throw new IllegalStateException();
				}
				this.thumbnail = image;
				break;
				
			case STRETCH:
				if (crop.getHeight() <= thumbnailSize.height || crop.getWidth() <= thumbnailSize.width) {
					try {
						thumbnail = ImageUtils.scaleToFit(image, thumbnailSize.width, thumbnailSize.height);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					this.thumbnail = image;
				}
				break;
				
			case SHRINK:
				if (crop.getHeight() > thumbnailSize.height || crop.getWidth() > thumbnailSize.width) {
					try {
						thumbnail = ImageUtils.scaleToFit(image, thumbnailSize.width, thumbnailSize.height);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					this.thumbnail = image;
				}
				break;
				
			case STRETCH_OR_SHRINK:
				try {
					thumbnail = ImageUtils.scaleToFit(image, thumbnailSize.width, thumbnailSize.height);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
		}
    }

    public BufferedImage getThumbnail() {
        return thumbnail;
    }

    /**
     * Uses image until the saving thread clears it, then rereads through source on each call.
     */
    public BufferedImage getImage() {
        BufferedImage image = this.image;
        if (image != null) {
            return image;
        }
        return source.readImage();
    }

}
