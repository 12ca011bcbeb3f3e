package com.torlelin.imagestudio.commands;

import com.torlelin.config.ProductConfig;
import com.torlelin.utils.EncryptUtils;

import org.w3c.dom.Element;

/**
 * One command parameter; setValue also encrypts password values and sets the percentage flags for
 * integer values.
 */
public class Parameter implements Cloneable {

	private ParameterType type;
	private String name;
	private String description;
	private String value;
	private String defaultValue;
	private String pattern;
	private boolean percentage = false;
	private boolean percentX = false;
	private boolean percentY = false;
	private boolean manualValue = false;
	private boolean valid = true;
	private boolean appium = false;

	public ParameterType getType() {
		return this.type;
	}

	public void setType(ParameterType type) {
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Integer values are returned without thousands separators, e.g. "1,200" gives "1200".
	 */
	public String getValue() {
		if (this.value == null) {
			return null;
		}
		if (this.type == ParameterType.integer) {
			return this.value.replaceAll(",", "");
		}
		return this.value;
	}

	public void setValue(String value) {
		// validate runs before a password is encrypted, so the pattern is tested against the plain
		// text.
		validate(value);
		if (this.type == ParameterType.integer) {
			this.percentage = false;
			this.percentX = false;
			this.percentY = false;
		}
		if (this.type == ParameterType.password && value != null && !value.isEmpty()) {
			// The "pass:" prefix marks a stored value as encrypted, so setting it again does not
			// encrypt twice.
			if (!value.startsWith("pass:")) {
				try {
					value = "pass:" + EncryptUtils.encrypt(value, "ENCRYPTION_KEY_PLACEHOLDER");
				} catch (Exception e) {
					e.printStackTrace();
					//nothing, we can't encrypt so just store the pass as plain text.
				}
			}
		} else if (this.type == ParameterType.integer && value.endsWith("%")) {
			this.percentage = true;

			// A name with an upper-case X or "width" is horizontal, one with Y or "height"
			// vertical; a name may match both.
			if (this.name.contains("X") || this.name.toLowerCase().contains("width")) {
				this.percentX = true;
			}
			if (this.name.contains("Y") || this.name.toLowerCase().contains("height")) {
				this.percentY = true;
			}
		}
		this.value = value;
	}

	public String getEscapedValue(String quote) {
		if (this.value == null) {
			return null;
		}
		if (this.type == ParameterType.integer) {
			return this.value.replaceAll(",", "");
		}
		// Backslashes are doubled first so the ones added before quotes are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", quote + "\"");
	}

	public void loadFromElement(Element element) {
		try {
			// Unknown or missing type attributes fall back to string.
			setType(ParameterType.valueOf(element.getAttribute("type")));
		} catch (IllegalArgumentException e) {
			setType(ParameterType.string);
		}
		if (ProductConfig.onlyMode && getType() == ParameterType.element) {
			setType(ParameterType.string);
		}
		setName(element.getAttribute("name"));
		setDescription(element.getAttribute("description"));
		// setValue runs while pattern is still unset, so the final validate call, on the attribute
		// text, is the one that counts; a stored encrypted password was validated before encryption.
		setValue(element.getAttribute("defaultValue"));
		setDefaultValue(element.getAttribute("defaultValue"));
		setPattern(element.getAttribute("pattern"));
		setManualValue("true".equals(element.getAttribute("manualValue")));
		setAppium("true".equals(element.getAttribute("appium")));
		if (getType() != ParameterType.password || !element.getAttribute("defaultValue").startsWith("pass:")) {
			validate(element.getAttribute("defaultValue"));
		}
	}
	
	@Override
	public Object clone()  {
		Parameter copy = new Parameter();
		copy.setType(this.type);
		copy.setName(this.name);
		copy.setDescription(this.description);
		// Pattern is copied after the value, so setValue validates without a pattern.
		copy.setValue(this.value);
		copy.setPattern(this.pattern);
		copy.setDefaultValue(this.defaultValue);
		copy.setPercentage(this.percentage);
		copy.setPercentX(this.percentX);
		copy.setPercentY(this.percentY);
		copy.setManualValue(this.manualValue);
		copy.setValid(this.valid);
		copy.setAppium(this.appium);
		return copy;
	}

	public void saveToElement(Element element) {
		element.setAttribute("type", this.type.name());
		element.setAttribute("name", this.name);
		// The current value is written as defaultValue, so on reload it becomes the new value.
		element.setAttribute("defaultValue", this.value);
		element.setAttribute("description", this.description);
		element.setAttribute("pattern", this.pattern);
		element.setAttribute("manualValue", Boolean.toString(this.manualValue));
		element.setAttribute("appium", Boolean.toString(this.appium));
	}

	public boolean isPercentage() {
		return percentage;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	public boolean isPercentX() {
		return percentX;
	}

	public void setPercentX(boolean percentX) {
		this.percentX = percentX;
	}

	public boolean isPercentY() {
		return percentY;
	}

	public void setPercentY(boolean percentY) {
		this.percentY = percentY;
	}

	public boolean isManualValue() {
		return manualValue;
	}

	public void setManualValue(boolean manualValue) {
		this.manualValue = manualValue;

	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	private void validate() {
		validate(value);
	}

	private void validate(String value) {
		this.valid = true;
		if (this.pattern != null && !this.pattern.isEmpty()) {
			// Throws on a null value once a pattern is set.
			if (!value.matches(this.pattern)) {
				this.valid = false;
			}
		} 
	}

	public boolean isAppium() {
		return appium;
	}

	public void setAppium(boolean appium) {
		this.appium = appium;
	}
}
