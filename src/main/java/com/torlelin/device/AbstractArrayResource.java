package com.torlelin.device;

import com.torlelin.image.deviceactions.analyzer.ElementClassifier;

/**
 * Holds the default element index: ElementClassifier.DEFAULT registers itself here when it is built.
 */
public final class AbstractArrayResource {

	private static DumpElementIndex instance;

	private AbstractArrayResource() {
	}

	public static void setDefault(DumpElementIndex index) {
		instance = index;
	}

	public static DumpElementIndex getInstance() {
		// Loading ElementClassifier builds DEFAULT, which registers itself.
		return instance != null ? instance : ElementClassifier.getDefault();
	}
}
