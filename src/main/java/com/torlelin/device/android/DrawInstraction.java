package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * One segment of a screen update, read from the draw's JSON: where it goes (x, y), its size,
 * where its bytes start in the frame (offset_in_bytes, size) and whether it is unchanged (same).
 * The image bytes and the decoded image are filled in after the JSON is read.
 */
public class DrawInstraction {
	private int x;
	private int y;
	private int width;
	private int height;
	private int size;
	private int offset_in_bytes;
	private boolean same;
	private transient byte[] data;
	private transient BufferedImage image;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSize() {
		return size;
	}

	public int getOffset_in_bytes() {
		return offset_in_bytes;
	}

	public boolean isSame() {
		return same;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
}
