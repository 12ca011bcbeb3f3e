/*
 * Describes a suite by name, version, package and text, exposes its groups and samples, and offers
 * clean().
 */
package com.torlelin.imagestudio.node;

import java.util.ArrayList;

public interface Suite {
	String getName();

	String getVersion();
	
	String getPackageName();
	
	int getCount();

	String getTitle();

	String getDescription();

	ArrayList<Group> getGroups();

	ArrayList<Sample> getSamples();

	ArrayList<Sample> getChildren();

	void clean();
}
