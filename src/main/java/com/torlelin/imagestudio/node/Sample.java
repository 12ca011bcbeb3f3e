package com.torlelin.imagestudio.node;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * One sample with its images, tags and selection state.
 */
public interface Sample {
	String getId();

	String getText();

	String getName();
	void setName(String newName);

	ArrayList<String> getTags();

	boolean isSelected();
	void setSelected(boolean isSelected);

	ArrayList<BufferedImage> getImages();

	BufferedImage getThumbnail();

	String getLabel();

	boolean hasImages();

}
