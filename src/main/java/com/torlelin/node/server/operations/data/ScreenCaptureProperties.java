package com.torlelin.node.server.operations.data;

/**
 * Screen capture settings ("screenControl"); -1 leaves a setting unchanged.
 */
public class ScreenCaptureProperties extends Command {
	private int quality = -1;
	private int refrashRate = -1;
	private int scaleFactor = -1;

	public ScreenCaptureProperties() {
		super("screenControl");
	}

	public int getQuality() {
		return quality;
	}

	public ScreenCaptureProperties setQuality(int quality) {
		this.quality = quality;
		return this;
	}

	public int getRefrashRate() {
		return refrashRate;
	}

	public int getScaleFactor() {
		return scaleFactor;
	}
}
