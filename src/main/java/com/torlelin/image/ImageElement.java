package com.torlelin.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import com.torlelin.device.DeviceType;

/**
 * Describes a screen element found by image or dump search, with per-device names and values plus
 * many settable display and state attributes.
 */
public interface ImageElement extends ObjectContainer {

	public String getName();

	public String getNameFor(DeviceType type);

	public String getValueFor(DeviceType type);

	/**
	 * Matches the element against a name, with optional fuzzy and case-sensitive comparison.
	 */
	public boolean matches2(String name, boolean fuzzy, boolean caseSensitive);

    ArrayList<TemplateImageApi> getPatterns();

    void setClickable(boolean clickable);

    void setTitle(String title);

    void setDescription(String description);

    void setHint(String hint);

    void setEnabled(boolean enabled);

    void setLabel(String text);

	void setValueFor(String value, DeviceType type);

	void setText(String text);

	void setType(String type);

	void setClassName(String value);

	void setIdentifier(String identifier);

	void setAccessibilityId(String accessibilityId);

	void setXpath(String xpath);

	void setTag(String tag);

	void setPackageName(String packageNameVersionCode);

	void setAction(String action);

	boolean isSupported(DeviceType type);

	void setHref(String href);

	void setCssClass(String cssClass);

	void setScrollable(boolean scrollable);

	void setValue(String value, DeviceType type);

	void setUrl(String url);

	void setSelected(boolean selected);

	void setFocused(boolean focused);

	void setSource(String source);

	void setSourceFile(String sourceFile);

	void addAttribute(String name, String value);

	String getClassName();

	String getAccessibilityId();

	String getIdentifier();

	String getXpath();

	String getTag();

	String getPackageName();

	String getAction();

	String getHref();

	String getCssClass();

	String getUrl();

	String getSource();

	String getSourceFile();

	String getDescription();

	String getHint();

	String getTitle();

	String getLabel();

	String getText();

	int getId();

	int getIndex();

	int getCount();

	int getMaxCount();

	int getDepth();

    BufferedImage renderImage(Color color);

    boolean isImageBased();

    String getMode();

    boolean isHidden();

    String getColorName();

    String getFontName();

	boolean isEditable();

    String getAltText();

    boolean isMultiline();

	String getTooltip();

	String getStyle();

	String getAlignment();

    boolean isRequired();

    String getLocale();

    String getVersion();

    boolean isChecked();

    String getEncoding();

    String getFormat();

    TemplateImageApi getTemplate();

	/**
	 * Returns a separate element so callers can change the copy without touching this one.
	 */
	ImageElement getCopy();

    boolean isVisible();

	boolean isReadOnly();

    void setIndex(int index);

    boolean isPassword();

    boolean isMasked();

    boolean isLocked();

    void setAltText(String altText);

    void setBold(boolean bold);

    void setMaxCount(int maxCount);

    void setItalic(boolean italic);

    void setUnderline(boolean underline);

    String resolve(String classname);

    void setColorName(String color);

    void setOrientation(String orientation);

    void setTooltip(String tip);

    void setStyle(String style);

    void setDepth(int depth);

    void reset();

    /**
     * Combines this element with another one and returns the result.
     */
    ImageElement merge(ImageElement compareElement);

    void setPatterns(ArrayList<TemplateImageApi> patterns);
	void setId(int id);
	void setHidden(boolean hidden);
	void setEditable(boolean editable);
	void setEncoding(String encoding);
	void setLocale(String locale);
	void setVersion(String version);
	void setFont(String font);
	void setAlignment(String alignment);
	void setSpacing(String spacing);
	void setBorder(String border);
	void setShadow(String shadow);
	void setAttributes(Map<String,String> attributes);
	String getDisplayFor(DeviceType deviceType);
	boolean isEqualTo(Object o);

}
