package com.torlelin.lcmt.qcrest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's XML list of the projects of a domain.
 */
@XmlRootElement(name = "Projects")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectsContainer {
	@XmlElement(name = "Project")
	private List<Project> projects = new ArrayList<>();

	public List<Project> getProjects() {
		return projects;
	}
}
