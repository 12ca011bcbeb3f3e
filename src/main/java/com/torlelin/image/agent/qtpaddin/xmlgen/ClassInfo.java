package com.torlelin.image.agent.qtpaddin.xmlgen;

/**
 * One test object class of the environment description.
 */
public class ClassInfo {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
