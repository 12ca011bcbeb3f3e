/*
 * Keeps a source image with a crop rectangle and produces the cropped image lazily. The rectangle
 * defaults to the full image the first time an image is set. Only resizeWidth and resizeHeight
 * clear the cached crop; setImage and setRegion leave it, so getImage keeps returning the earlier
 * crop.
 */
package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ImageCrop {
	private BufferedImage img;
	private BufferedImage cachedImage = null;
	private Rectangle rec;


	public void setImage(BufferedImage img) {
		this.img = img;
		if (rec == null) {
			rec = new Rectangle(0,0,img.getWidth(),img.getHeight());
		}
	}

	public BufferedImage getImage() {
		if (cachedImage == null) {
			cachedImage = ImageUtils.cropToRectangle(img, rec);
		}
		return cachedImage;
	}

	public int getHeight() {
		return rec.height;
	}

	public int getWidth() {
		return rec.width;
	}

	public Rectangle getRegion() {
		return rec;
	}

	public void setRegion(Rectangle rec) {
		this.rec = rec;
	}

	/**
	 * Negative input returns 0, and input below the current width is returned with the region left
	 * unchanged. Otherwise the width becomes w plus minWidth, clamped to the image edge. With a
	 * 100-wide image, x=10 and width 20: input 50 with minWidth 5 gives width 55 and returns 50,
	 * while input 95 is cut to 90 and the width stays 90.
	 */
	public int resizeWidth(int wInput,int minWidth) {
		int w = wInput;
		if (w < 0) {
			return 0;
		}
		if (rec.x + w > img.getWidth()) {
			w = img.getWidth() - rec.x;
		}
		else if(w < rec.width){
			return w;
		}

		rec.width = w;
		if (rec.x + rec.width + minWidth < img.getWidth()) {
			rec.width = rec.width + minWidth ;
		}else{
			rec.width = img.getWidth() - rec.x;
		}
		cachedImage = null;
		return w;
	}

	public int resizeHeight(int hInput,int minHeight) {
		 
		int h = hInput;
		
		if (h < 0) {
			return 0;
		}
		if (rec.y + h > img.getHeight()) {
			h = img.getHeight() - rec.y;
		}
		else if(h < rec.height) {
			return h;
		}
		
		rec.height = h;
		if(rec.y + rec.height + minHeight < img.getHeight()) {
			rec.height = rec.height + minHeight  ;
		}else{
			rec.height = img.getHeight() - rec.y;
		}
		cachedImage = null;
		return h;
	}
}
