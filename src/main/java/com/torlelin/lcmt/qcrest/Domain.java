package com.torlelin.lcmt.qcrest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A domain of the server: {@code <Domain Name="DEFAULT"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Domain {
	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}
}
