/*
 * CachedImage variant whose SaveSoftImageThread keeps the image behind a SoftFileRef rather than a
 * queued PhantomFileRef, so its file is never handed to the cleanup thread; deleteSavedFile
 * deletes it directly.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class SoftCachedImage extends CachedImage {
	
	private static Logger _log = Logger.getLogger(SoftCachedImage.class);
	
	public SoftCachedImage(BufferedImage image) {
		super();
		this.image = image;
		source = new com.torlelin.recorder.ImageWrapper(image);
		SaveSoftImageThread savingThread = new SaveSoftImageThread(this, "Save image to file");
		savingThread.start();
	}
	
	public void deleteSavedFile() {
		CachedImage.deleteCachedFile(savedRef);
	}
	
	@Override
	public BufferedImage getImage() {
		// local copy: the saving thread may clear the field concurrently
		BufferedImage image = this.image;
		if (image != null) {
			return image;
		}
		// After the strong field, tries the soft reference, then rereads through source and wraps
		// the result in a fresh SoftFileRef.
		BufferedImage softImage =  ((SoftFileRef)(savedRef)).get();
		if (softImage != null) {
			return softImage;
		}
		softImage = source.readImage();
		if (softImage == null) {
			return null;
		}
		savedRef = new SoftFileRef(softImage, source.getFile());
		softImage = null;
		return softImage = ((SoftFileRef)savedRef).get();
	}

}
