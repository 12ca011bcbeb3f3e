package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Transformer for the opposite 90-degree turn. It rotates images by 270 degrees and mirrors
 * against screenSize.height on the other axis. Element bounds of the Windows.UI.Core.CoreWindow
 * node are skipped.
 */
class WPReverseOrientationTransformer extends WPOrientationTransformer {
	public WPReverseOrientationTransformer(Dimension screenSize) {
		super(screenSize);
	}
	
	@Override
	public BufferedImage rotateImage(BufferedImage image) {
		return ImageUtils.rotate(image, Rotation._270);
	}
	
	@Override
	protected int transformRectX(int x) {
		return screenSize.height - x;
	}
	
	@Override
	protected int transformPointX(int x) {
		return x;
	}

	/**
	 * Because transformYString uses this method, command x and y strings are only swapped here,
	 * not mirrored.
	 */
	@Override
	protected int transformRectY(int y) {
		return y;
	}
	
	@Override
	protected int transformPointY(int y) {
		// With height 480, point (100,50) becomes (430,100).
		return screenSize.height - y;
	}
	
	@Override
	public void transformElement(UiNode element, boolean deep) {
		if (element == null) return;
		// the core window's bounds are left untransformed
		String className = element.getPropertyValue("ClassName");
		if ((className != null) && className.equals("Windows.UI.Core.CoreWindow")) {	    		
		} else {
			Rectangle bounds = element.getVisibleBounds();
			if (bounds != null) {
				// With height 480, bounds (10,20,100x30) become (20,370,30x100).
				bounds.setLocation(transformRectY(bounds.y), transformRectX(bounds.x) - bounds.width);
		        bounds.setSize(bounds.height, bounds.width);
			}
		}
        // Children of the skipped core window are still transformed.
        if (deep) {
        	for (UiNode child: element.getChildren()) {
        		transformElement(child, true);
        	}
        }
	}
}
