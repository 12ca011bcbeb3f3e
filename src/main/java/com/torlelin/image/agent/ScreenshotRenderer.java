package com.torlelin.image.agent;

import com.torlelin.device.screen.Screen;
import com.torlelin.image.ImageDecorator;
import com.torlelin.image.ImageUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * 
 * A single place for handling image configurations.
 * Provides ways to modify the image according to the configuration properties
 *
 */
public final class ScreenshotRenderer {
	
	// Current configured options
	private final ImageOptionsData config;
	
	/**
	 * Every call builds a new renderer with default options; no instance is shared.
	 */
	public static ScreenshotRenderer getInstance(){
		// same creation as builder().build()
		return builder().build();
	}
	
	public static ImageOptionsBuilder builder(){
		return new ImageOptionsBuilder();
	}
	
	// Created through the builder
	ScreenshotRenderer(ImageOptionsData config){
		this.config = config;
	}
	
	/**
	 * Decorates the screen image with the configured overlays. Scaling down to normalizeWidth
	 * happens only when normalizing is requested and verbose is on; if scaling fails, the unscaled
	 * image is returned.
	 */
	public BufferedImage renderImage(Screen screen, boolean createNormalized, int normalizeWidth){
		BufferedImage img = ImageDecorator.decorate(screen.getImage(), config.bounds, config.size, config.region,
				Color.RED, config.location, config.startPoint, config.endPoint,
				config.captureEnabled, config.fullScreen, config.reference);
		
		if(createNormalized && config.verbose){
			if(img.getWidth() > normalizeWidth){
				try {
					img = ImageUtils.fitInto(img, normalizeWidth, img.getHeight());
				} catch (Throwable e) {
					Logger.getLogger(getClass()).error("Failed to scale image to desired width " + normalizeWidth , e);
				}
			}
		}
		return img;
	}
}
