/*
 * Mutable settings holder with integers quality, x, y, rate and z. Each has a getter and a setter,
 * and the constructor takes them in that order.
 */
package com.torlelin.device;

public class RecordingSettings {
	int quality;
	int x;
	int y;
	int rate;
	int z;

	public RecordingSettings(int quality, int x, int y, int rate, int z) {
		super();
		this.quality = quality;
		this.x = x;
		this.y = y;
		this.rate = rate;
		this.z = z;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

}
