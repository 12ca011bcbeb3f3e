/*
 * Holds one recognizable object: an ordered list of template images plus settings for finding the
 * object by text, web locator, and native locators for Android, iOS, bb and wp. Each native
 * platform stores a method string and several candidate values, and the method string decides
 * which value the per-device get and set helpers read or write. The object can be copied field by
 * field into another ImageElement, compared by value, rendered as one strip of its images, and
 * saved to or loaded from an "obj" XML element (version "1", or an unversioned single-image
 * layout). Renaming can consult the project model's current zone for duplicate names and tell the
 * shared updater about the change. A static counter hands each new instance a sequential id, and
 * selectedIndex points into the image list for the accessors that work on one image.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.commands.UpdaterHolder;
import com.torlelin.utils.ReporterFacade;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The template images and the text, native and web identification settings of an object.
 */
public class ImageObject extends AbstractNode implements ImageElement, ObjectContainer, Cloneable {
	/**
	 * Order matters here: selectedIndex indexes into this list and render draws the images in this
	 * order. getPatterns hands out this same list, so callers that add or remove through it change
	 * the object directly.
	 */
	protected ArrayList<TemplateImageApi> images = new ArrayList<TemplateImageApi>();

	/**
	 * Shared by all instances and advanced once per construction, so ids follow creation order
	 * within a run unless setId or copyTo overwrites them.
	 */
	private static int idCounter = 0;
	/**
	 * copyTo passes this id on to the target, so a copy carries the same id as its source.
	 */
	private int id = idCounter++;

	// image data
	protected boolean imagesEnabled = true;

	// text data
	protected boolean textEnabled = false;
	protected String text = null;
	protected boolean filterEnabled = false;
	/**
	 * Default of 10, kept when a loaded "sensitivity" attribute does not parse as an integer.
	 */
	protected int sensitivity = 10;
	/**
	 * Default of Integer.MAX_VALUE, kept when a loaded "color" attribute does not parse; written
	 * to XML in decimal.
	 */
	protected int color = Integer.MAX_VALUE;
	protected boolean ignoreCase = false;
	protected boolean regexp = false;

	// web data
	protected boolean webEnabled = false;
	protected String webMethod = null;
	protected String webValue = null;
	/**
	 * setWebIdentifiers stores the caller's map itself, while copyTo gives the target its own
	 * HashMap built from this one.
	 */
	protected Map<String, String> webIdentifiers = new HashMap<String, String>();
	protected boolean matchFlag = false;
	/**
	 * Not range-checked when set; getImageAt turns an out-of-range value into null for
	 * getSelectedImage and getTemplate.
	 */
	protected int selectedIndex = 0;


	// native data
	protected boolean nativeEnabled = false;
	protected String nativeMethod = null;
	protected String nativeId = null;
	protected String nativeText = null;
	protected String nativeClass = null;
	protected String nativeHint = null;
	protected String nativeContentDescription = null;
	protected String nativeXpath = null;

	// ios data
	protected boolean iosEnabled = false;
	protected String iosNativeMethod = null;
	protected String iosAccessibilityLabel = null;
	protected String iosAccessibilityIdentifier = null;
	protected String iosClass = null;
	protected String iosText = null;
	protected String iosPlaceholder = null;
	protected String iosXpath = null;
	protected String iosScript = null;


	// bb data
	protected boolean bbEnabled = false;
	protected String bbNativeMethod = null;
	protected String bbClass = null;
	protected String bbText = null;

	// wp data
	protected boolean wpEnabled = false;
	protected String wpMethod = null;
	protected String wpClass = null;
	protected String wpText = null;
	protected String wpName = null;
	protected String wpContent = null;
	protected String wpXpath = null;

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setWebIdentifiers(Map<String, String> webIdentifiers) {
		this.webIdentifiers = webIdentifiers;
	}

	/**
	 * @return true if any identification other than images is enabled
	 */
	@Override
	public boolean isNonImageSearchEnabled() {
		return textEnabled || webEnabled || nativeEnabled || iosEnabled || bbEnabled || wpEnabled;
	}

	public ImageObject() {
	}

	/**
	 * Sets this object as the image's scene so the template points back to its owner; the legacy
	 * XML branch of fromXml builds objects this way.
	 */
	public ImageObject(TemplateImageApi img) {
		images.clear();
		images.add(img);
		img.setScene(this);
	}

	/**
	 * Expects selectedIndex to name an existing image, because getSelectedImage returns null for
	 * an out-of-range index and the getImage call then throws NullPointerException.
	 */
	public BufferedImage getSelectedBufferedImage() {
		return getSelectedImage().getImage();
	}

	@Override
	public boolean isEqualTo(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ImageObject)) {
			return false;
		}

		ImageObject m = (ImageObject) obj;

		// Names only count when both are non-null, so an object named "a" and one with a null name
		// pass this check.
		if (m.getName()!=null && getName()!=null && !m.getName().equals(getName())) {
			return false;
		}

		if (m.getId() != getId()) {
			return false;
		}

		if (m.isImagesEnabled() != isImagesEnabled()) {
			return false;
		}
		if (m.isTextEnabled() != isTextEnabled()) {
			return false;
		}
		if (m.isWebEnabled() != isWebEnabled()) {
			return false;
		}

		if (m.isImagesEnabled() != isImagesEnabled()) {
			return false;
		}
		if (m.isNativeEnabled() != isNativeEnabled()) {
			return false;
		}
		if (m.isIosEnabled() != isIosEnabled()) {
			return false;
		}

		if (m.isWpEnabled() != isWpEnabled()) {
			return false;
		}

		if (m.isBbEnabled() != isBbEnabled()) {
			return false;
		}

		if (m.getSelectedIndex() != getSelectedIndex()) {
			return false;
		}

		if (m.getColor() != getColor()) {
			return false;
		}
		// String fields go through valuesEqual, so two nulls match, while null and "" do not.
		if (!valuesEqual(m.getText(), getText())) {
			return false;
		}
		if (m.isFilterEnabled() != isFilterEnabled()) {
			return false;
		}
		if (m.isIgnoreCase() != isIgnoreCase()) {
			return false;
		}
		if (m.isRegexp() != isRegexp()) {
			return false;
		}

		if (m.getSensitivity() != getSensitivity()) {
			return false;
		}

		if (!valuesEqual(m.getNativeMethod(), getNativeMethod())) {
			return false;
		}
		if (!valuesEqual(m.getNativeText(), getNativeText())) {
			return false;
		}
		if (!valuesEqual(m.getNativeId(), getNativeId())) {
			return false;
		}
		if (!valuesEqual(m.getNativeClass(), getNativeClass())) {
			return false;
		}
		if (!valuesEqual(m.getXpath(), getXpath())) {
			return false;
		}
		if (!valuesEqual(m.getHint(), getHint())) {
			return false;
		}
		if (!valuesEqual(m.getContentDescription(), getContentDescription())) {
			return false;
		}

		if (!valuesEqual(m.getIosNativeMethod(), getIosNativeMethod())) {
			return false;
		}
		if (!valuesEqual(m.getIosAccessibilityLabel(), getIosAccessibilityLabel())) {
			return false;
		}
		if (!valuesEqual(m.getIosAccessibilityIdentifier(), getIosAccessibilityIdentifier())) {
			return false;
		}
		if (!valuesEqual(m.getIosClass(), getIosClass())) {
			return false;
		}

		if (!valuesEqual(m.getIosScript(), getIosScript())) {
			return false;
		}
		if (!valuesEqual(m.getIosText(), getIosText())) {
			return false;
		}
		if (!valuesEqual(m.getIosPlaceholder(), getIosPlaceholder())) {
			return false;
		}
		if (!valuesEqual(m.getIosXpath(), getIosXpath())) {
			return false;
		}

		if (!valuesEqual(m.getBbNativeMethod(), getBbNativeMethod())) {
			return false;
		}
		if (!valuesEqual(m.getBbText(), getBbText())) {
			return false;
		}
		if (!valuesEqual(m.getBbClass(), getBbClass())) {
			return false;
		}

		if (!valuesEqual(m.getWpMethod(), getWpMethod())) {
			return false;
		}
		if (!valuesEqual(m.getWpClass(), getWpClass())) {
			return false;
		}
		if (!valuesEqual(m.getWpContent(), getWpContent())) {
			return false;
		}
		if (!valuesEqual(m.getWpXpath(), getWpXpath())) {
			return false;
		}
		if (!valuesEqual(m.getWpName(), getWpName())) {
			return false;
		}
		if (!valuesEqual(m.getWpText(), getWpText())) {
			return false;
		}

		if (!valuesEqual(m.getWebMethod(), getWebMethod())) {
			return false;
		}
		if (!valuesEqual(m.getWebValue(), getWebValue())) {
			return false;
		}
		if (!valuesEqual(m.getWpText(), getWpText())) {
			return false;
		}

		return true;
	}

	/**
	 * Null-safe equality: both null gives true, exactly one null gives false, otherwise the first
	 * value's equals decides.
	 */
	private boolean valuesEqual(Object value1, Object value2) {
		if (value1 == null && value2 == null) {
			return true;
		}

		if (value1 == null && value2 != null || value1 != null && value2 == null) {
			return false;
		}

		return value1.equals(value2);
	}

	@Override
	public ImageElement copyTo(ImageElement target) {
		if (this == target) {
			return target;
		}

		ArrayList<TemplateImageApi> srcImages = getPatterns();
		ArrayList<TemplateImageApi> targetImages = new ArrayList<TemplateImageApi>();
		for (TemplateImageApi img : srcImages) {
			targetImages.add(img.copyFor(target));
		}
		
		target.setImages(targetImages);
		// The name goes through replaceInvalidChars and then rename with zone update and sync both
		// on. For an ImageObject target this lists the current zone's objects. A fresh target's
		// previous name is null, so applyName skips the updater call, and with sync on a duplicate
		// name in the zone does not block the rename.
		target.rename(replaceInvalidChars(getName(), ""), true, true);
		target.setId(id);
		target.setImagesEnabled(isImagesEnabled());
		target.setTextEnabled(isTextEnabled());
		target.setWebEnabled(isWebEnabled());
		target.setNativeEnabled(isNativeEnabled());
		target.setIosEnabled(isIosEnabled());
		target.setBbEnabled(isBbEnabled());
		target.setWpEnabled(isWpEnabled());
		target.setSelectedIndex(getSelectedIndex());
		target.setColor(getColor());
		target.setFilterEnabled(isFilterEnabled());
		target.setIgnoreCase(isIgnoreCase());
		target.setRegexp(isRegexp());
		target.setSensitivity(getSensitivity());
		target.setText(getText());
		target.setNativeMethod(nativeMethod);
		target.setNativeText(getNativeText());
		target.setNativeId(getNativeId());
		target.setNativeClass(getNativeClass());
		target.setXpath(getXpath());
		target.setHint(getHint());
		target.setContentDescription(getContentDescription());

		target.setIosNativeMethod(getIosNativeMethod());
		target.setIosAccessibilityLabel(getIosAccessibilityLabel());
		target.setIosAccessibilityIdentifier(getIosAccessibilityIdentifier());
		target.setIosClass(getIosClass());
		target.setIosScript(getIosScript());
		target.setIosText(getIosText());
		target.setIosPlaceholder(getIosPlaceholder());
		target.setIosXpath(getIosXpath());

		target.setBbNativeMethod(getBbNativeMethod());
		target.setBbText(getBbText());
		target.setBbClass(getBbClass());

		target.setWpMethod(getWpMethod());
		target.setWpClass(getWpClass());
		target.setWpContent(getWpContent());
		target.setWpXpath(getWpXpath());
		target.setWpName(getWpName());
		target.setWpText(getWpText());
		target.setWebMethod(getWebMethod());
		target.setWebValue(getWebValue());
		// A fresh map so later puts on either object do not reach the other; the String fields
		// above are immutable and can be shared.
		target.setWebIdentifiers(new HashMap<String,String>(webIdentifiers));
		return target;
	}

	@Override
	public ImageElement createCopy() {
		// The new ImageObject takes a fresh value from the counter, which copyTo then replaces
		// with this object's id.
		return copyTo(new ImageObject());
	}

	public TemplateImageApi getImageAt(int i) {
		// Returns null instead of throwing for negative or too-large indexes; getSelectedImage and
		// getImagePath rely on this.
		if (i >= 0 && i < images.size()) {
			return images.get(i);
		} else {
			return null;
		}
	}

	@Override
	public List<ImageElement> getObjects() {
		ArrayList<ImageElement> ret = new ArrayList<ImageElement>();
		ret.add(this);
		return ret;
	}

	/**
	 * The Android values are written under these names on the "native" element; the iOS, bb and wp
	 * values use the suffixed attribute names written in appendXml.
	 */
	public static final String ATTR_ID = "id";
	public static final String ATTR_TEXT = "text";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_XPATH = "xpath";
	public static final String ATTR_HINT = "hint";
	public static final String ATTR_CONTENT_DESCRIPTION = "contentDescription";
	public static final String ATTR_ACCESSIBILITY_IDENTIFIER = "accessibilityIdentifier";
	public static final String ATTR_ACCESSIBILITY_LABEL = "accessibilityLabel";
	public static final String ATTR_IOS_TEXT = "text";
	public static final String ATTR_IOS_CLASS = "class";
	public static final String ATTR_IOS_SCRIPT = "script";
	public static final String ATTR_IOS_PLACEHOLDER = "placeholder";
	public static final String ATTR_IOS_XPATH = "xpath";
	public static final String ATTR_WP_TEXT = "text";
	public static final String ATTR_WP_NAME = "name";
	public static final String ATTR_WP_CLASS = "class";
	public static final String ATTR_WP_CONTENT = "content";
	public static final String ATTR_WP_XPATH = "xpath";
	public static final String ATTR_BB_CLASS = "class";
	public static final String ATTR_BB_TEXT = "text";

	public void appendXml(Element parent, Document doc, File createdZoneFolder) {

		Element objElem = doc.createElement("obj");
		Element imageElement = doc.createElement("images");
		objElem.appendChild(imageElement);

		objElem.setAttribute("version", "1");
		objElem.setAttribute(ATTR_TEXT, name);

		imageElement.setAttribute("enable", Boolean.toString(isImagesEnabled()));
		// images:
		for (TemplateImageApi image : getPatterns()) {
			Element imgElem = doc.createElement("image");
			imageElement.appendChild(imgElem);
			// The check is a plain string prefix test on absolute paths. For zone folder /p/zone
			// and file /p/zone/img/a.png the substring is "/img/a.png", and stripping the leading
			// separator gives "img/a.png". Files outside the folder keep only their bare file
			// name.
			if (image.getFile().getAbsolutePath().startsWith(createdZoneFolder.getAbsolutePath())) {
				// store the path relative to the zone folder
				String path = image.getFile().getAbsolutePath().substring(createdZoneFolder.getAbsolutePath().length());
				if (path.startsWith("\\") || path.startsWith("/")) {
					path = path.substring(1);
				}
				imgElem.setAttribute("file", path);
			} else {
				imgElem.setAttribute("file", image.getFile().getName());
			}
			// The main colour is written in hexadecimal, unlike the text colour, which is written
			// in decimal.
			imgElem.setAttribute("mainColor", Integer.toString(image.getMainColor(), 16));
			imgElem.setAttribute("scanner", image.getFilterType().getName());
			imgElem.setAttribute("similarity",  Integer.toString(image.getSimilarity()));
			imgElem.setAttribute("min",  Integer.toString(image.getMin()));
			imgElem.setAttribute("max",  Integer.toString(image.getMax()));
			imgElem.setAttribute("jump",  Integer.toString(image.getJump()));
		}

		// text:
		Element textElem = doc.createElement("text");
		objElem.appendChild(textElem);
		textElem.setAttribute("enable", Boolean.toString(isTextEnabled()));
		textElem.setAttribute(ATTR_TEXT, getText());
		textElem.setAttribute("color", Integer.toString(getColor()));
		textElem.setAttribute("filter", Boolean.toString(isFilterEnabled()));
		textElem.setAttribute("sensitivity", Integer.toString(getSensitivity()));
		textElem.setAttribute("ignoreCase", Boolean.toString(isIgnoreCase()));
		textElem.setAttribute("regexp", Boolean.toString(isRegexp()));

		// native:
		Element nativeElem = doc.createElement("native");
		objElem.appendChild(nativeElem);
		nativeElem.setAttribute("enable", Boolean.toString(isNativeEnabled()));
		// android
		nativeElem.setAttribute("method", nativeMethod);
		// Derived from the Android method and its matching field; fromXml restores the separate
		// fields and does not read this attribute back.
		nativeElem.setAttribute("value", getNativeValueFor(DeviceType.ANDROID));
		nativeElem.setAttribute(ATTR_TEXT, getNativeText());
		nativeElem.setAttribute(ATTR_ID, getNativeId());
		nativeElem.setAttribute(ATTR_CLASS, getNativeClass());
		nativeElem.setAttribute(ATTR_XPATH, getXpath());
		nativeElem.setAttribute(ATTR_HINT, getHint());
		nativeElem.setAttribute(ATTR_CONTENT_DESCRIPTION, getContentDescription());

		// ios
		nativeElem.setAttribute("enableIOS", Boolean.toString(isIosEnabled()));
		// iOS, bb and wp settings share the "native" element and are told apart by their attribute
		// suffixes, which fromXml must read with the same names.
		nativeElem.setAttribute("methodIOS", getIosNativeMethod());
		nativeElem.setAttribute("classIOS", getIosClass());
		nativeElem.setAttribute("textIOS", getIosText());
		nativeElem.setAttribute("placeholderIOS", getIosPlaceholder());
		nativeElem.setAttribute("xpathIOS", getIosXpath());
		nativeElem.setAttribute("alIOS", getIosAccessibilityLabel());
		nativeElem.setAttribute("aiIOS", getIosAccessibilityIdentifier());
		nativeElem.setAttribute("scriptIOS", getIosScript());

		// bb
		nativeElem.setAttribute("enableBB", Boolean.toString(isBbEnabled()));
		nativeElem.setAttribute("methodBB", getBbNativeMethod());
		nativeElem.setAttribute("classBB", getBbClass());
		nativeElem.setAttribute("textBB", getBbText());

		// wp
		nativeElem.setAttribute("enableWP", Boolean.toString(isWpEnabled()));
		nativeElem.setAttribute("methodWP", getWpMethod());
		nativeElem.setAttribute("classWP", getWpClass());
		nativeElem.setAttribute("textWP", getWpText());
		nativeElem.setAttribute("nameWP", getWpName());
		nativeElem.setAttribute("contentWP", getWpContent());
		nativeElem.setAttribute("xpathWP", getWpXpath());


		//web:
		Element webElem = doc.createElement("web");
		objElem.appendChild(webElem);
		webElem.setAttribute("enable", Boolean.toString(isWebEnabled()));
		webElem.setAttribute("method", getWebMethod());
		webElem.setAttribute("value", getWebValue());
		// One "web-identifier" child per map entry, in the HashMap's iteration order, so the child
		// order is not fixed.
		for (Map.Entry<String, String> entry: webIdentifiers.entrySet()) {
			Element identifierElem = doc.createElement("web-identifier");
			webElem.appendChild(identifierElem);
			identifierElem.setAttribute("name", entry.getKey());
			identifierElem.setAttribute("value", entry.getValue());
		}

		parent.appendChild(objElem);
	}

	@Override
	public TemplateImageApi getSelectedImage() {
		return getImageAt(selectedIndex);
	}

	@Override
	public TemplateImageApi getTemplate() {
		return getSelectedImage();
	}


	@Override
	public int getImageCount() {
		return images.size();
	}

	public static boolean isVersionMissing(Element objElem) {
		// DOM getAttribute returns an empty string for an absent attribute, so an obj element with
		// no version counts as missing one.
		String version = objElem.getAttribute("version");
		if (version == null || version.isEmpty()) {
			return true;
		}
		return false;

	}

	public static ImageObject fromXml(Element objElem, File zoneFolder) {
		// Three outcomes: no version means the older layout, where the obj element itself
		// describes one template image; "1" means the full layout written by appendXml; any other
		// version throws. Both branches pass acceptInvalidName as true, so names stored in a file
		// are registered even if they would not pass validation.
		String version = objElem.getAttribute("version");
		if (version == null || version.isEmpty()) { //v0
			TemplateImage src = TemplateImage.fromElement(objElem, zoneFolder);
			ImageObject m = new ImageObject(src);
			// updateZoneFile is false, so applyName returns before any zone lookup or updater call
			// while loading.
			m.applyName(objElem.getAttribute(ATTR_TEXT), false, false, true);
			return m;
		}

		if ("1".equals(version)) {
			ImageObject m = new ImageObject();
			m.applyName(objElem.getAttribute(ATTR_TEXT), false, true, true);

			// images:
			NodeList imageElementList = objElem.getElementsByTagName("images");
			if (imageElementList.getLength() > 0) {
				Element imagesElement = (Element) imageElementList.item(0);
				boolean enableImages = "true".equals(imagesElement.getAttribute("enable"));
				m.setImagesEnabled(enableImages);
				// Searched from the obj element rather than from the "images" element, so every
				// "image" descendant of the obj element is loaded.
				NodeList imageList1 = objElem.getElementsByTagName("image");
				for (int i = 0; i < imageList1.getLength(); i++) {
					Element eleImg = (Element) imageList1.item(i);
					// A failing image load aborts the whole object only when images are enabled.
					// With images disabled, failing entries are dropped and the remaining ones are
					// still added.
					try {
						m.addImage(TemplateImage.fromElement(eleImg, zoneFolder));
					} catch (RuntimeException e) {
						// invalid images are only an error when images are enabled
						if (enableImages) {
							throw e;
						}
					}
				}
			} else {
				m.setImagesEnabled(false);
			}

			// text:
			NodeList textElementList = objElem.getElementsByTagName("text");
			if (textElementList.getLength() > 0) {
				Element textElement = (Element) textElementList.item(0);
				m.setTextEnabled("true".equals(textElement.getAttribute("enable")));
				m.setText(textElement.getAttribute("text"));
				try {
					// Any failure, including NumberFormatException for an absent attribute read as
					// "", leaves the current value, here the default of Integer.MAX_VALUE.
					m.setColor(Integer.parseInt(textElement.getAttribute("color")));
				} catch (Throwable ignore) {
				}
				m.setFilterEnabled("true".equals(textElement.getAttribute("filter")));
				try {
					// Same fallback as for colour, keeping the default of 10.
					m.setSensitivity(Integer.parseInt(textElement.getAttribute("sensitivity")));
				} catch (Throwable ignore) {
				}
				m.setIgnoreCase("true".equals(textElement.getAttribute("ignoreCase")));
				m.setRegexp("true".equals(textElement.getAttribute("regexp")));


			} else {
				m.setTextEnabled(false);
			}

			// native:
			NodeList nativeElementList = objElem.getElementsByTagName("native");
			if (nativeElementList.getLength() > 0) {
				Element nativeElement = (Element) nativeElementList.item(0);
				m.setNativeEnabled("true".equals(nativeElement.getAttribute("enable")));
				// Absent attributes come back from getAttribute as "", not null. A loaded object
				// therefore holds empty strings where a freshly built one holds nulls, and
				// isEqualTo treats the two as different.
				m.setNativeMethod(nativeElement.getAttribute("method"));
				m.setNativeText(nativeElement.getAttribute("text"));
				m.setNativeId(nativeElement.getAttribute(ATTR_ID));
				m.setNativeClass(nativeElement.getAttribute(ATTR_CLASS));
				m.setXpath(nativeElement.getAttribute(ATTR_XPATH));
				m.setHint(nativeElement.getAttribute(ATTR_HINT));
				m.setContentDescription(nativeElement.getAttribute(ATTR_CONTENT_DESCRIPTION));

				// The iOS flag is read from "enableIOS" on the native element, so it is only
				// restored when a native element exists; without one, only nativeEnabled is reset.
				m.setIosEnabled("true".equals(nativeElement.getAttribute("enableIOS")));
				m.setIosNativeMethod(nativeElement.getAttribute("methodIOS"));
				m.setIosClass(nativeElement.getAttribute("classIOS"));
				m.setIosText(nativeElement.getAttribute("textIOS"));
				m.setIosPlaceholder(nativeElement.getAttribute("placeholderIOS"));
				m.setIosXpath(nativeElement.getAttribute("xpathIOS"));
				m.setIosAccessibilityLabel(nativeElement.getAttribute("alIOS"));
				m.setIosAccessibilityIdentifier(nativeElement.getAttribute("aiIOS"));
				m.setIosScript(nativeElement.getAttribute("scriptIOS"));

				m.setBbEnabled("true".equals(nativeElement.getAttribute("enableBB")));
				m.setBbNativeMethod(nativeElement.getAttribute("methodBB"));
				m.setBbClass(nativeElement.getAttribute("classBB"));
				m.setBbText(nativeElement.getAttribute("textBB"));

				m.setWpEnabled("true".equals(nativeElement.getAttribute("enableWP")));
				m.setWpMethod(nativeElement.getAttribute("methodWP"));
				m.setWpClass(nativeElement.getAttribute("classWP"));
				m.setWpText(nativeElement.getAttribute("textWP"));
				m.setWpName(nativeElement.getAttribute("nameWP"));
				m.setWpContent(nativeElement.getAttribute("contentWP"));
				m.setWpXpath(nativeElement.getAttribute("xpathWP"));
			} else {
				m.setNativeEnabled(false);
			}

			//web:
			NodeList webElementList = objElem.getElementsByTagName("web");
			if (webElementList.getLength() > 0) {
				Element webElement = (Element) webElementList.item(0);
				m.setWebEnabled("true".equals(webElement.getAttribute("enable")));
				m.setWebMethod(webElement.getAttribute("method"));
				m.setWebValue(webElement.getAttribute("value"));

				// Each name/value pair goes through putWebIdentifier, so a later duplicate name
				// overwrites an earlier one in the map.
				NodeList webIdentifierElementList = objElem.getElementsByTagName("web-identifier");
				if (webIdentifierElementList.getLength() > 0) {
					for (int i = 0; i < webIdentifierElementList.getLength(); i++) {
						Element identifierElement = (Element) webIdentifierElementList.item(i);
						String name = identifierElement.getAttribute("name");
						String value = identifierElement.getAttribute("value");
						if (name != null && value != null) {
							m.putWebIdentifier(name, value);
						}
					}
				}

			} else {
				m.setWebEnabled(false);
			}


			return m;
		}
		// Reached for any non-empty version other than "1".
		throw new RuntimeException("Unknown element version: " + version);
	}

	@Override
	public void putWebIdentifier(String identifier, String value) {
		webIdentifiers.put(identifier, value);
	}

	@Override
	public String getWebIdentifier(String identifier) {
		return webIdentifiers.get(identifier);
	}



	public void addImage(TemplateImage img) {
		// The back-link is set before adding, matching what the single-image constructor does.
		img.setScene(this);
		images.add(img);
	}

	public void addChildren(ArrayList<ImageObject> childrenObjects) {
		addChildren(childrenObjects);
		
	}

	@Override
	public boolean isImagesEnabled() {
		return imagesEnabled;
	}

	@Override
	public void setImagesEnabled(boolean imagesEnabled) {
		this.imagesEnabled = imagesEnabled;
	}

	@Override
	public boolean isTextEnabled() {
		return textEnabled;
	}

	@Override
	public void setTextEnabled(boolean textEnabled) {
		this.textEnabled = textEnabled;
	}

	@Override
	public boolean isWebEnabled() {
		return webEnabled;
	}

	@Override
	public void setWebEnabled(boolean webEnabled) {
		this.webEnabled = webEnabled;
	}

	@Override
	public boolean isNativeEnabled() {
		return nativeEnabled;
	}

	@Override
	public boolean isEnabledFor(DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS) {
			return isIosEnabled();
		} else if (deviceType == DeviceType.ANDROID) {
			return isNativeEnabled();
		} else if (deviceType == DeviceType.WP8) {
			return isWpEnabled();
		} else {
			return false;
		}

	}

	@Override
	public void setNativeEnabled(boolean nativeEnabled) {
		this.nativeEnabled = nativeEnabled;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	@Override
	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	@Override
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	@Override
	public boolean isRegexp() {
		return regexp;
	}

	@Override
	public void setRegexp(boolean regexp) {
		this.regexp = regexp;
	}

	@Override
	public String getWebMethod() {
		return webMethod;
	}

	@Override
	public void setWebMethod(String webMethod) {
		this.webMethod = webMethod;
	}

	@Override
	public String getWebValue() {
		return webValue;
	}

	@Override
	public void setWebValue(String webValue) {
		this.webValue = webValue;
	}

	@Override
	public String getNativeMethod() {
		return nativeMethod;
	}

	@Override
	public String getNativeMethodFor(DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS) {
			return iosNativeMethod;
		} else if (deviceType == DeviceType.ANDROID) {
			return nativeMethod;
		} else if (deviceType == DeviceType.BB) {
			return bbNativeMethod;
		} else if (deviceType == DeviceType.WP8) {
			return wpMethod;
		}

		throw new RuntimeException("Native is not supported for " + deviceType);
	}

	@Override
	public void setNativeMethodFor(String method, DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS) {
			setIosNativeMethod(method);
		} else if (deviceType == DeviceType.ANDROID) {
			setNativeMethod(method);
		} else if (deviceType == DeviceType.BB) {
			setBbNativeMethod(method);
		} else if (deviceType == DeviceType.WP8) {
			setWpMethod(method);
		} else {
			throw new RuntimeException("Native is not supported for " + deviceType);
		}
	}

	@Override
	public void setNativeMethod(String method) {
		nativeMethod = method;
	}

	@Override
	public String getAndroidValue() {
		if ("text".equalsIgnoreCase(nativeMethod) || "partial_text".equalsIgnoreCase(nativeMethod)) {
			return nativeText;
		} else if ("id".equalsIgnoreCase(nativeMethod)) {
			return nativeId;
		} else if ("class".equalsIgnoreCase(nativeMethod)) {
			return nativeClass;
		} else if ("hint".equalsIgnoreCase(nativeMethod)) {
			return nativeHint;
		} else if ("contentDescription".equalsIgnoreCase(nativeMethod)) {
			return nativeContentDescription;
		} else if ("xpath".equalsIgnoreCase(nativeMethod)) {
			return nativeXpath;
		}
		return null;
	}


	@Override
	public String getNativeValueFor(DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS) {
			return getIosValue();
		} else if (deviceType == DeviceType.ANDROID) {
			return getAndroidValue();
		} else if (deviceType == DeviceType.BB) {
			return getBbValue();
		} else if (deviceType == DeviceType.WP8) {
			return getWpValue();
		}
		throw new RuntimeException("Native is not supported for " + deviceType);
	}

	@Override
	public String getIosValue() {
		if ("text".equalsIgnoreCase(iosNativeMethod) || "partial_text".equalsIgnoreCase(iosNativeMethod)) {
			return iosText;
		} else if ("accessibilityLabel".equalsIgnoreCase(iosNativeMethod)) {
			return iosAccessibilityLabel;
		} else if ("accessibilityIdentifier".equalsIgnoreCase(iosNativeMethod)) {
			return iosAccessibilityIdentifier;
		} else if ("class".equalsIgnoreCase(iosNativeMethod)) {
			return iosClass;
		} else if ("script".equalsIgnoreCase(iosNativeMethod)) {
			return iosScript;
		} else if ("placeholder".equalsIgnoreCase(iosNativeMethod)) {
			return iosPlaceholder;
		} else if ("xpath".equalsIgnoreCase(iosNativeMethod)) {
			return iosXpath;
		}
		return null;
	}

	@Override
	public void setIosValue(String prop) {
		if ("accessibilityLabel".equalsIgnoreCase(iosNativeMethod)) {
			setIosAccessibilityLabel(prop);
		} else if ("accessibilityIdentifier".equalsIgnoreCase(iosNativeMethod)) {
			setIosAccessibilityIdentifier(prop);
		} else if ("class".equalsIgnoreCase(iosNativeMethod)) {
			setIosClass(prop);
		} else if ("script".equalsIgnoreCase(iosNativeMethod)) {
			setIosScript(prop);
		} else if ("placeholder".equalsIgnoreCase(iosNativeMethod)) {
			setIosPlaceholder(prop);
		} else if ("xpath".equalsIgnoreCase(iosNativeMethod)) {
			setIosXpath(prop);
		} else {
			setIosText(prop);
		}

	}

	@Override
	public String getBbValue() {
		if ("text".equalsIgnoreCase(bbNativeMethod) || "partial_text".equalsIgnoreCase(bbNativeMethod)) {
			return bbText;
		} else if ("class".equalsIgnoreCase(bbNativeMethod)) {
			return bbClass;
		}
		return null;
	}

	@Override
	public void setBbValue(String prop) {
		if ("class".equalsIgnoreCase(bbNativeMethod)) {
			setBbClass(prop);
		} else {
			setBbText(prop);
		}
	}

	@Override
	public String getWpValue() {
		if ("text".equalsIgnoreCase(wpMethod) || "partial_text".equalsIgnoreCase(wpMethod)) {
			return wpText;
		} else if ("class".equalsIgnoreCase(wpMethod)) {
			return wpClass;
		} else if ("name".equalsIgnoreCase(wpMethod)) {
			return wpName;
		} else if ("content".equalsIgnoreCase(wpMethod)) {
			return wpContent;
		} else if ("xpath".equalsIgnoreCase(wpMethod)) {
			return wpXpath;
		}
		return null;
	}

	@Override
	public void setWpValue(String prop) {
		if ("class".equalsIgnoreCase(wpMethod)) {
			setWpClass(prop);
		} else if ("name".equalsIgnoreCase(wpMethod)) {
			setWpName(prop);
		} else if ("text".equalsIgnoreCase(wpMethod)) {
			setWpText(prop);
		} else if ("content".equalsIgnoreCase(wpMethod)) {
			setWpContent(prop);
		} else if ("xpath".equalsIgnoreCase(wpMethod)) {
			setWpXpath(prop);
		}
	}

	@Override
	public void setValueFor(String prop, DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP || deviceType == DeviceType.IOS) {
			setIosValue(prop);
		} else if (deviceType == DeviceType.ANDROID) {
			setAndroidValue(prop);
		} else if (deviceType == DeviceType.BB) {
			setBbValue(prop);
		} else if (deviceType == DeviceType.WP8) {
			setWpValue(prop);
		} else {
			throw new RuntimeException("Native is not supported for " + deviceType);
		}
	}


	@Override
	public void setAndroidValue(String value) {
		if ("id".equalsIgnoreCase(nativeMethod)) {
			setNativeId(value);
		} else if ("class".equalsIgnoreCase(nativeMethod)) {
			setNativeClass(value);
		} else if ("xpath".equalsIgnoreCase(nativeMethod)) {
			setXpath(value);
		} else if (ATTR_HINT.equalsIgnoreCase(nativeMethod)) {
			setHint(value);
		} else if (ATTR_CONTENT_DESCRIPTION.equalsIgnoreCase(nativeMethod)) {
			setContentDescription(value);
		} else {
			setNativeText(value);
		}
	}

	@Override
	public int getSensitivity() {
		return sensitivity;
	}

	@Override
	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getImagePath(boolean includeExtension) {
		// Uses the first image's file relative to the current project, with backslashes turned
		// into forward slashes, so the object needs at least one image. Without the extension, the
		// last four characters are dropped: "zone/img/a.png" becomes "zone/img/a".
		String path = ProjectModel.getInstance().getProject().getRelativePath(getImageAt(0).getFile()).replace('\\', '/');
		return includeExtension ? path : path.substring(0, path.length() - 4);
	}

	@Override
	public boolean rename(String name, boolean updateZoneFile, boolean sync) {
		return applyName(name, updateZoneFile, sync, false);
	}

	public boolean applyName(String name, boolean updateZoneFile, boolean sync, boolean acceptInvalidName) {
		// The name is assigned before the duplicate check so the old value can be restored on
		// rejection. With updateZoneFile false it returns true at once without touching the zone.
		// The identity check below keeps this object from counting as its own duplicate.
		if (!isValidName(name)) {
			if (acceptInvalidName) {
				// register the name so that it is accepted from now on
				AbstractNode.registerName(name);
			} else {
				return false;
			}
		}
		String tmp = this.name;
		this.name = name;

		if (!updateZoneFile) {
			return true;
		}

		ArrayList<ImageElement> list = ProjectModel.getInstance().getCurrentZone().getAllObjects();
		boolean exist = false;
		for (ImageElement obj : list) {
			if (name.equals(obj.getName()) && obj != this) {
				exist = true;
				break;
			}
		}

		// A duplicate only blocks the change when sync is off. With sync on, renaming "a" to "b"
		// while another "b" exists keeps "b" and returns true, but the updater is not called.
		if (exist && !sync) {
			this.name = tmp;
			ReporterFacade.logInfo("Object with the same already exists in zone, the name wasn't changed.", "Object Name change");
			return false;
		}

		// The updater is told only when old and new names are both non-null, differ, and no other
		// object in the zone uses the new name.
		if (tmp != null && name != null && !tmp.equals(name) && updateZoneFile && !exist) {
			UpdaterHolder.getUpdater().updateElementName(ProjectModel.getInstance().getCurrentZone().getName(), tmp, name, sync);
		}
		return true;
	}

	@Override
	public ArrayList<TemplateImageApi> getPatterns() {
		return images;
	}

	@Override
	public void setImages(ArrayList<TemplateImageApi> images) {
		this.images = images;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Draws all the images side by side on the given background color.
	 */
	@Override
	public BufferedImage render(Color bgColor) {
		// Returns null for an object with no images instead of an empty canvas.
		if (images.size() == 0) {
			return null;
		}
		// Each image takes its width plus a two-pixel gap, and the canvas is two pixels taller
		// than the tallest image. For images of 10x20 and 6x10, the canvas is 20x22.
		int gap = 2;
		int w = 0;
		int h = 0;
		for (TemplateImageApi img : getPatterns()) {
			w += gap + img.getWidth();
			h = Math.max(h, img.getHeight());
		}
		BufferedImage imgRender = new BufferedImage(w, h + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics g = imgRender.getGraphics();
		if (bgColor == null) {
			bgColor = Color.white;
		}
		g.setColor(bgColor);
		g.fillRect(0, 0, imgRender.getWidth(), imgRender.getHeight());

		// Drawing starts one pixel in, and each image is centred vertically. In the 10x20 and 6x10
		// example, the first image lands at (1,1) and the second at (13,6), since (20-10)/2+1 = 6.
		int x = 1;

		for (TemplateImageApi img : getPatterns()) {
			BufferedImage im = img.getImage();
			// An image with no pixel data still advances x by its width, leaving a blank slot in
			// the strip.
			if (im != null) {
				int y = (h - img.getHeight()) / 2 + 1;

				g.drawImage(im, x, y, null);
			}
			x += gap + img.getWidth();
		}

		return imgRender;
	}

	@Override
	public void removeSelectedImage() {
		if (selectedIndex >= 0 && selectedIndex < images.size()) {
			// The removed template's delete is called as well. The index steps back one unless it
			// is 0, so removing the only image leaves index 0 on an empty list and
			// getSelectedImage then returns null.
			images.remove(selectedIndex).delete();
			if (selectedIndex > 0) {
				selectedIndex--;
			}
		}
	}
	
	@Override
	public String getNativeId() {
		return nativeId;
	}
	
	@Override
	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}
	@Override
	public String getNativeText() {
		return nativeText;
	}
	@Override
	public void setNativeText(String nativeText) {
		this.nativeText = nativeText;
	}
	@Override
	public String getNativeClass() {
		return nativeClass;
	}
	@Override
	public void setNativeClass(String nativeClass) {
		this.nativeClass = nativeClass;
	}


	@Override
	public String getNativeSpec(DeviceType deviceType) {
		if(nativeMethod == null) return null;
		else return getNativeMethodFor(deviceType)+"="+ getNativeValueFor(deviceType);
	}

	@Override
	public boolean isBbEnabled() {
		return bbEnabled;
	}

	@Override
	public void setBbEnabled(boolean bbEnabled) {
		this.bbEnabled = bbEnabled;
	}

	@Override
	public boolean isIosEnabled() {
		return iosEnabled;
	}

	@Override
	public void setIosEnabled(boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}

	@Override
	public String getIosNativeMethod() {
		return iosNativeMethod;
	}

	@Override
	public void setIosNativeMethod(String iosNativeMethod) {
		this.iosNativeMethod = iosNativeMethod;
	}

	@Override
	public String getIosAccessibilityLabel() {
		return iosAccessibilityLabel;
	}

	@Override
	public void setIosAccessibilityLabel(String iosAccessibilityLabel) {
		this.iosAccessibilityLabel = iosAccessibilityLabel;
	}

	@Override
	public String getIosAccessibilityIdentifier() {
		return iosAccessibilityIdentifier;
	}

	@Override
	public void setIosAccessibilityIdentifier(String iosAccessibilityIdentifier) {
		this.iosAccessibilityIdentifier = iosAccessibilityIdentifier;
	}

	@Override
	public String getIosClass() {
		return iosClass;
	}

	@Override
	public void setIosClass(String iosClass) {
		this.iosClass = iosClass;
	}

	@Override
	public String getIosText() {
		return iosText;
	}

	@Override
	public void setIosText(String iosText) {
		this.iosText = iosText;
	}

	public String getIosScript() {
		return iosScript;
	}

	@Override
	public void setIosScript(String property) {
		this.iosScript = property;
	}

	@Override
	public String getIosPlaceholder() {
		return iosPlaceholder;
	}

	@Override
	public void setIosPlaceholder(String iosPlaceholder) {
		this.iosPlaceholder = iosPlaceholder;
	}

	@Override
	public String getBbNativeMethod() {
		return bbNativeMethod;
	}

	@Override
	public void setBbNativeMethod(String bbNativeMethod) {
		this.bbNativeMethod = bbNativeMethod;
	}

	@Override
	public String getBbClass() {
		return bbClass;
	}

	@Override
	public void setBbClass(String bbClass) {
		this.bbClass = bbClass;
	}

	public String getBbText() {
		return bbText;
	}

	@Override
	public void setBbText(String bbText) {
		this.bbText = bbText;
	}

	@Override
	public boolean isWpEnabled() {
		return wpEnabled;
	}

	@Override
	public void setWpEnabled(boolean wpEnabled) {
		this.wpEnabled = wpEnabled;
	}

	@Override
	public String getWpClass() {
		return wpClass;
	}

	@Override
	public void setWpClass(String wpClass) {
		this.wpClass = wpClass;
	}

	@Override
	public String getWpText() {
		return wpText;
	}

	@Override
	public void setWpText(String wpText) {
		this.wpText = wpText;
	}

	@Override
	public String getWpName() {
		return wpName;
	}

	@Override
	public void setWpName(String wpName) {
		this.wpName = wpName;
	}

	@Override
	public String getWpContent() {
		return wpContent;
	}

	@Override
	public void setWpContent(String wpContent) {
		this.wpContent = wpContent;
	}

	@Override
	public String getWpMethod() {
		return wpMethod;
	}

	@Override
	public void setWpMethod(String wpMethod) {
		this.wpMethod = wpMethod;
	}

	@Override
	public String getIosXpath() {
		return iosXpath;
	}

	@Override
	public void setIosXpath(String prop) {
		this.iosXpath = prop;
	}

	@Override
	public String getXpath() {
		return nativeXpath;
	}

	@Override
	public void setXpath(String prop) {
		this.nativeXpath = prop;
	}

	@Override
	public String getWpXpath() {
		return wpXpath;
	}

	@Override
	public void setWpXpath(String wpXpath) {
		this.wpXpath = wpXpath;
	}

	@Override
	public String getHint() {
		return nativeHint;
	}

	@Override
	public void setHint(String nativeHint) {
		this.nativeHint = nativeHint;
	}

	public String getContentDescription() {
		return nativeContentDescription;
	}

	@Override
	public void setContentDescription(String nativeContentDescription) {
		this.nativeContentDescription = nativeContentDescription;
	}

	@Override
	public Object clone() {
		return createCopy();
	}

}
