package com.torlelin.image.agent.qtpaddin.xmlgen;

import com.torlelin.image.agent.qtpaddin.web.MAutoLib;

import java.util.List;
import java.util.Map;

/**
 * Builds the environment descriptions of the test object classes.
 */
public class EnvironmentBuilder {

	/**
	 * The web test object classes, as the web automation library describes them (each entry of
	 * MAutoLib.getWebEnvironment() names one class).
	 */
	public static TypeInformation getWebClassInfo() {
		TypeInformation info = new TypeInformation();
		for (Object element : (List<?>) MAutoLib.getWebEnvironment()) {
			ClassInfo ci = new ClassInfo();
			ci.setName((String) ((Map<?, ?>) element).get("name"));
			info.getClassInfo().add(ci);
		}
		return info;
	}
}
