package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * One entity of the server's XML: {@code <Entity Type="run"><Fields><Field Name="id"><Value>1</Value>...}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RawEntity {
	@XmlElement(name = "Fields")
	private Fields fields = new Fields();

	public Fields getFields() {
		return fields;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Fields {
		@XmlElement(name = "Field")
		private List<Field> field = new ArrayList<>();

		public List<Field> getField() {
			return field;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Field {
			@XmlAttribute(name = "Name")
			private String name;
			@XmlElement(name = "Value")
			private List<Value> value = new ArrayList<>();

			public String getName() {
				return name;
			}

			public List<Value> getValue() {
				return value;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			public static class Value {
				@XmlValue
				private String value;

				public String getValue() {
					return value;
				}
			}
		}
	}
}
