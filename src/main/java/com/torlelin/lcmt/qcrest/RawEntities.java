package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's XML list of entities: {@code <Entities><Entity>...</Entity></Entities>}.
 */
@XmlRootElement(name = "Entities")
@XmlAccessorType(XmlAccessType.FIELD)
public class RawEntities {
	@XmlElement(name = "Entity")
	private List<RawEntity> entity = new ArrayList<>();

	public List<RawEntity> getEntity() {
		return entity;
	}
}
