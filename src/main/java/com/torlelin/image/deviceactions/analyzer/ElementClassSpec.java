/*
 * Holds platform and class-name pairs for one element kind and tests a reported class name against
 * them.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.DeviceType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ElementClassSpec {
	public final List<ImmutablePair<DeviceType, String>> pairs;

	@SafeVarargs
	ElementClassSpec(ImmutablePair<DeviceType, String>... pairs) {
		this.pairs = Arrays.asList(pairs);
	}

	/**
	 * Returns true at the first pair whose name equals name exactly and whose platform equals
	 * deviceType. A null deviceType matches any platform, and a null name never matches.
	 */
	public boolean matches(String name, DeviceType deviceType) {
		for (final ImmutablePair<DeviceType, String> pair : pairs) {
			if ((deviceType == null || deviceType.equals(pair.getLeft())) && pair.getRight().equals(name)) {
				return true;
			}
		}

		return false;
	}
}
