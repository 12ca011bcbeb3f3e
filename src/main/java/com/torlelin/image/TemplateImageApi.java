/*
 * Describes a template image as the search code uses it: its element, image, file, matching
 * settings, originator position and scaled children. The default methods add shorter names and
 * helpers built only from the abstract methods, so an implementation needs no code of its own for
 * them.
 */
package com.torlelin.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import com.torlelin.imagestudio.model.DeviceKind;

public interface TemplateImageApi {

	ImageElement getScene();

	TemplateImageApi copyFor(ImageElement newElement);

	BufferedImage getImage();

	File getFile();

	int getHeight();

	int getWidth();

	int getMainColor();

	int getSimilarity();

	int getMax();

	int getMin();

	int getJump();

	ImageMatcher getFilterType();

	void delete();

	BufferedImage loadOriginatorImage();

	int getOriginatorX();

	int getOriginatorY();

	String[] getFilterNames();

	String getOriginatorFileName();

	Object getExtra();

	Object getCache();

	void setExtra(Object extra);

	void setMax(int max);

	void setMin(int min);

	void setJump(int jump);

	void setMainColor(int color);

	void resetImageCopy();

	boolean cropToOriginator();

	void setFilterType(ImageMatcher t);

	void setSimilarity(int sim);

	boolean hasFile();

	String getName();

	ArrayList<TemplateImageApi> getChildren();

	boolean isDefault();

	void setName(String name);

	void setFile(File file);

	void setCache(Object cache);

	int getMainColor(BufferedImage scene);

	void clearCache();

	void save();

	void setOriginatorX(int x);

	void setOriginatorY(int y);

	void setOriginatorFilePath(String string);

	void setScene(ImageElement baseElement);

	void setImage(BufferedImage subimage);

	void buildScaledVariants();

	void setWidth(int width);

	void setHeight(int height);

	DeviceKind getOriginator();

	/**
	 * A copy of this template for the same element, holding the given image.
	 */
	default TemplateImageApi withSnapshot(BufferedImage snapshot) {
		// copyFor already carries the original image, which is then replaced. With TemplateImage,
		// width and height are copied from the original and setImage does not reset them, so they
		// keep the original's size.
		TemplateImageApi copy = copyFor(getScene());
		copy.setImage(snapshot);
		return copy;
	}

	default boolean hasVariants() {
		// With TemplateImage, getChildren may build the scaled variants on first call, and returns
		// null when none apply.
		return getChildren() != null && !getChildren().isEmpty();
	}

	/**
	 * getElement and setElement are other names for getScene and setScene, which hold the element
	 * that owns this template.
	 */
	default ImageElement getElement() {
		return getScene();
	}

	default void setElement(ImageElement element) {
		setScene(element);
	}

	/**
	 * Forwards the value unchanged to setSimilarity.
	 */
	default void setMinSimilarity(int similarity) {
		setSimilarity(similarity);
	}

	/**
	 * The position of the template in its originator image.
	 */
	default void setX(int x) {
		setOriginatorX(x);
	}

	default void setY(int y) {
		setOriginatorY(y);
	}

}
