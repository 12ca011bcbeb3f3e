package com.torlelin.image.agent.qtpaddin.xmlgen;

import java.util.ArrayList;
import java.util.List;

/**
 * The test object classes of one environment.
 */
public class TypeInformation {
	private final List<ClassInfo> classInfo = new ArrayList<ClassInfo>();

	public List<ClassInfo> getClassInfo() {
		return classInfo;
	}
}
