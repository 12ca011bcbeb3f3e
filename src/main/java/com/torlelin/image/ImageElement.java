/*
 * Defines the contract of a searchable screen object. Each object has a name and id, a list of
 * template images with a selected index, and text, xpath, web and per-platform native identifiers.
 * A separate boolean flag switches each way of finding the object on or off. The default methods
 * derive summary checks from those flags and from the text alone, so implementations only supply
 * plain getters and setters for them. Because it extends ObjectContainer, an element also exposes
 * a list of ImageElement objects through getObjects.
 */
package com.torlelin.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import com.torlelin.device.DeviceType;

public interface ImageElement extends ObjectContainer {

	public String getName();

    /**
     * Returns the element's template images; getImageCount, getSelectedIndex and getSelectedImage
     * describe the same collection.
     */
    ArrayList<TemplateImageApi> getPatterns();

    void setHint(String hint);

	/**
	 * Stores a value tied to one DeviceType, so a single element can hold different values for
	 * different device types.
	 */
	void setValueFor(String value, DeviceType type);

	void setText(String text);

	void setXpath(String xpath);

	String getXpath();

	String getHint();

	String getText();

	int getId();

    /**
     * Returns a single template image, separate from the full list that getPatterns returns.
     */
    TemplateImageApi getTemplate();

	void setId(int id);
	boolean isEqualTo(Object o);

	// The settings an image object keeps for each way of finding it (image, text, web, native).
	void setWebIdentifiers(Map<String, String> webIdentifiers);
	boolean isNonImageSearchEnabled();
	/**
	 * copyTo fills an existing target and returns an element, while createCopy produces a new
	 * element with no target needed.
	 */
	ImageElement copyTo(ImageElement target);
	ImageElement createCopy();
	TemplateImageApi getSelectedImage();
	int getImageCount();
	void putWebIdentifier(String identifier, String value);
	String getWebIdentifier(String identifier);
	boolean isImagesEnabled();
	void setImagesEnabled(boolean imagesEnabled);
	boolean isTextEnabled();
	void setTextEnabled(boolean textEnabled);
	boolean isWebEnabled();
	void setWebEnabled(boolean webEnabled);
	boolean isNativeEnabled();
	boolean isEnabledFor(DeviceType deviceType);
	void setNativeEnabled(boolean nativeEnabled);
	boolean isFilterEnabled();
	void setFilterEnabled(boolean filterEnabled);
	int getColor();
	void setColor(int color);
	boolean isIgnoreCase();
	void setIgnoreCase(boolean ignoreCase);
	boolean isRegexp();
	void setRegexp(boolean regexp);
	String getWebMethod();
	void setWebMethod(String webMethod);
	String getWebValue();
	void setWebValue(String webValue);
	String getNativeMethod();
	/**
	 * These per-DeviceType variants sit beside the plain getNativeMethod and getAndroidValue
	 * accessors, so callers can ask for the value of one platform directly.
	 */
	String getNativeMethodFor(DeviceType deviceType);
	void setNativeMethodFor(String method, DeviceType deviceType);
	void setNativeMethod(String method);
	String getAndroidValue();
	String getNativeValueFor(DeviceType deviceType);
	String getIosValue();
	void setIosValue(String prop);
	String getBbValue();
	void setBbValue(String prop);
	String getWpValue();
	void setWpValue(String prop);
	void setAndroidValue(String value);
	int getSensitivity();
	void setSensitivity(int sensitivity);
	void setImages(ArrayList<TemplateImageApi> images);
	/**
	 * The selected index chooses which entry of the image list the selected-image methods refer
	 * to.
	 */
	void setSelectedIndex(int selectedIndex);
	int getSelectedIndex();
	BufferedImage render(Color bgColor);
	void removeSelectedImage();
	String getNativeId();
	void setNativeId(String nativeId);
	String getNativeText();
	void setNativeText(String nativeText);
	String getNativeClass();
	void setNativeClass(String nativeClass);
	String getNativeSpec(DeviceType deviceType);
	boolean isBbEnabled();
	void setBbEnabled(boolean bbEnabled);
	boolean isIosEnabled();
	void setIosEnabled(boolean iosEnabled);
	String getIosNativeMethod();
	void setIosNativeMethod(String iosNativeMethod);
	String getIosAccessibilityLabel();
	void setIosAccessibilityLabel(String iosAccessibilityLabel);
	String getIosAccessibilityIdentifier();
	void setIosAccessibilityIdentifier(String iosAccessibilityIdentifier);
	String getIosClass();
	void setIosClass(String iosClass);
	String getIosText();
	void setIosText(String iosText);
	void setIosScript(String property);
	String getIosPlaceholder();
	void setIosPlaceholder(String iosPlaceholder);
	String getBbNativeMethod();
	void setBbNativeMethod(String bbNativeMethod);
	String getBbClass();
	void setBbClass(String bbClass);
	void setBbText(String bbText);
	boolean isWpEnabled();
	void setWpEnabled(boolean wpEnabled);
	String getWpClass();
	void setWpClass(String wpClass);
	String getWpText();
	void setWpText(String wpText);
	String getWpName();
	void setWpName(String wpName);
	String getWpContent();
	void setWpContent(String wpContent);
	String getWpMethod();
	void setWpMethod(String wpMethod);
	String getIosXpath();
	void setIosXpath(String prop);
	String getWpXpath();
	void setWpXpath(String wpXpath);
	void setContentDescription(String nativeContentDescription);

	/**
	 * The two flags let a caller skip marking the element dirty and skip unregistering its
	 * children while renaming.
	 */
	boolean rename(String newName, boolean suppressMarkDirty, boolean suppressUnregisterChildren);

	/**
	 * True when at least one way of finding the element is switched on.
	 */
	default boolean isAnyEnabled() {
		// The Ios, Bb and Wp flags are checked on their own, so an element with only one of those
		// set still counts as enabled even when isNativeEnabled is false.
		return isImagesEnabled() || isTextEnabled() || isWebEnabled() || isNativeEnabled() || isIosEnabled()
				|| isBbEnabled() || isWpEnabled();
	}

	/**
	 * True when the element is also found by native, web or per-platform identifiers, so the ways
	 * are combined by ImageIdentifier instead of a plain image search.
	 */
	default boolean isComplex() {
		// The image and text flags are left out, so an element found only by image and text is
		// never complex, even with both flags on.
		return isWebEnabled() || isNativeEnabled() || isIosEnabled() || isBbEnabled() || isWpEnabled();
	}

	/**
	 * True when the element's text is already given, so a found image needs no revision by text.
	 */
	default boolean isTextResolved() {
		// Null and "" both count as unresolved; whitespace-only text such as " " counts as
		// resolved, because isEmpty does not trim.
		return getText() != null && !getText().isEmpty();
	}

}
