package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's XML list of domains.
 */
@XmlRootElement(name = "Domains")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainsContainer {
	@XmlElement(name = "Domain")
	private List<Domain> domains = new ArrayList<>();

	public List<Domain> getDomains() {
		return domains;
	}
}
