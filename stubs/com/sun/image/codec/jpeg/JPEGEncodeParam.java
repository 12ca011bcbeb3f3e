/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (the JDK's old JPEG codec, removed since
 * Java 7): holds the compression quality for JPEGImageEncoder.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	private float quality = 0.75f;

	JPEGEncodeParam() {
	}

	/**
	 * quality runs from 0 (smallest file) to 1 (best image); forceBaseline is not used, since the
	 * javax.imageio writer always writes baseline JPEG.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0f, Math.min(1f, quality));
	}

	public float getQuality() {
		return quality;
	}
}
