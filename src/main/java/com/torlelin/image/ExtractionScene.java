/*
 * Immutable snapshot of one scene taken from a SceneInjector at construction: screenshot,
 * originating device kind, screen dump and the absolute path of the image file.
 */
package com.torlelin.image;

import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.imagestudio.model.DeviceKind;
import com.torlelin.imagestudio.model.SceneInfo;

import java.awt.image.BufferedImage;

public class ExtractionScene {
	
	private final BufferedImage image;
	private final DeviceKind originator;
	private final DumpTreeOverlay dump;
	private final String imagePath;
	
	public ExtractionScene(SceneInjector injector){
		// The injector is queried once. Its screen dump must be a DumpTreeOverlay, or the cast
		// throws ClassCastException.
		SceneInfo injectScene = injector.injectScene();
		this.dump=(DumpTreeOverlay) injectScene.getScreenDump();
		this.originator=injectScene.getOriginator();
		this.image=injectScene.getImage();
		this.imagePath=injectScene.getFile().getAbsolutePath();
	}

	public BufferedImage getImage() {
		return image;
	}

	public DeviceKind getOriginator() {
		return originator;
	}

	public DumpTreeOverlay getDump() {
		return dump;
	}	
	
	public String getImagePath() {
		return imagePath;
	}
}
