package com.torlelin.image.agent.qtpaddin.appDescription;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML description of a test object: its name, type and index, its description properties and the
 * description of the object it contains (the path runs from the outermost object inward).
 */
@XmlRootElement(name = "Element")
@XmlAccessorType(XmlAccessType.FIELD)
public class Element {

	@XmlAttribute
	private String name;
	@XmlAttribute
	private String type;
	@XmlAttribute
	private String index;
	@XmlElement(name = "Property")
	private List<Property> property;
	@XmlElement(name = "Element")
	private Element element;

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public List<Property> getProperty() {
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return property;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/** One description property: name, value and whether the value is a regular expression. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Property {
		@XmlAttribute
		private String name;
		@XmlAttribute
		private String value;
		@XmlAttribute
		private boolean regExp;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean getRegExp() {
			return regExp;
		}

		public void setRegExp(boolean regExp) {
			this.regExp = regExp;
		}
	}
}
