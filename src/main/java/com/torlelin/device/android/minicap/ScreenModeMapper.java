/*
 * Builds a fresh HashMap from each ScreenMode's numeric value to its constant, serving as the
 * supplier of ScreenMode's lazy lookup table.
 */
package com.torlelin.device.android.minicap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class ScreenModeMapper implements Supplier<Map<Integer, ScreenMode>> {
	@Override
	public Map<Integer, ScreenMode> get() {
		final Map<Integer, ScreenMode> m = new HashMap<Integer, ScreenMode>();
		for (ScreenMode sm : ScreenMode.values())
			m.put(sm.mValue, sm);
		return m;
	}
}
