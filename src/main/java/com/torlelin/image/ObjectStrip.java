/*
 * Named collection of image elements that can render all their patterns side by side as one strip
 * image. The strip is built lazily in getImage and cached. addObject clears the cache, but changes
 * made through the list returned by getObjects do not.
 */
package com.torlelin.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectStrip implements ObjectContainer {

	public ObjectStrip(String name2) {
		name = name2;
	}

	private String name = null;
	private ArrayList<ImageElement> objects = new ArrayList<ImageElement>();
	private BufferedImage image = null;
	private boolean imageCached = false;

	@Override
	public List<ImageElement> getObjects() {
		return objects;
	}

	public void addObject(ImageElement object) {
		if (name == null) {
			// A strip created with a null name takes the name of the first element added.
			name = object.getName();
		}
		imageCached = false;
		objects.add(object);
	}


	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Returns null when the strip has no elements. Otherwise each pattern gets a 2-pixel gap, with
	 * 1 pixel of margin above and below, and is centred vertically. Patterns of 10x4 and 6x8 give
	 * a 20x10 strip, with the first drawn at (1,3) and the second at (13,1).
	 */
	public BufferedImage getImage() {
		if (objects.size() == 0) {
			return null;
		}

		if (!imageCached) {
			final int gap = 2;

			int stripWidth = 0;
			int stripHeight = 0;
			Iterator<ImageElement> iter = objects.iterator();
			while(iter.hasNext()) {
				ImageElement next = iter.next();

				for (TemplateImageApi image : next.getPatterns()) {
					stripWidth += gap + image.getWidth();
					stripHeight = Math.max(stripHeight, image.getHeight());
				}
			}

			BufferedImage strip = new BufferedImage(stripWidth, stripHeight+2, BufferedImage.TYPE_INT_ARGB);

			Graphics gs = strip.getGraphics();
			int pos = 1;

			iter = objects.iterator();
			while(iter.hasNext()) {
				ImageElement next = iter.next();

				for (TemplateImageApi image : next.getPatterns()) {
					gs.drawImage(image.getImage(), pos, 1+(stripHeight - image.getHeight()) / 2, null);
					pos += gap + image.getWidth();
				}
			}
			// The cached strip is reused until addObject clears the flag.
			imageCached = true;
			image = strip;
		}

		return image;

	}
}
