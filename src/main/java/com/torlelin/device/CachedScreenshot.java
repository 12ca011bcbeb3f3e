/*
 * Wraps a cached image with its creation time, source snapshot and sequence number. The first
 * getImage call replaces the wrapped image with ImageUtils.cloneImage's result and sets cloned, so
 * every later call returns that same image object. Besides those two fields, only creationTime
 * changes after construction.
 */
package com.torlelin.device;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.ImageUtils;

import java.awt.image.BufferedImage;

class CachedScreenshot {
	private long creationTime;
	private CachedImage image;
	private final ElementSnapshot source;
	private final long sequence;
	public long getCreationTimeValue() {
		return creationTime;
	}

	public void setCreationTimeValue(long creationTimeValue) {
		this.creationTime = creationTimeValue;
	}

	private boolean cloned = false;

	public CachedScreenshot(CachedImage image, long creationTime,
			ElementSnapshot source, long sequence) {
		super();
		this.image = image;
		this.creationTime = creationTime;
		this.source = source;
		this.sequence = sequence;
	}

	public BufferedImage getImage() {
		if (!cloned) {
			image = new CachedImage(ImageUtils.cloneImage(image.getImage()));
			cloned = true;
		}

		return image.getImage();
	}

	public long getCreationTime() {
		return creationTime;
	}

	public ElementSnapshot getSource() {
		return source;
	}

	public long getSequence() {
		return sequence;
	}

}
