package com.torlelin.lcmt.qcrest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A project of a domain: {@code <Project Name="..."/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Project {
	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}
}
