/*
 * Transformer for the unrotated case: it returns the image unchanged and leaves commands and
 * element trees untouched.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;

import java.awt.image.BufferedImage;

class WPIdentityTransformer implements WPTransformer {	
	@Override
	public BufferedImage rotateImage(BufferedImage image) {
		return image;
	}
	
	@Override
	public void transformCommand(WPCommandData command) {
	}
	
	@Override
	public void transformElement(UiNode element, boolean deep) {
	}
}
