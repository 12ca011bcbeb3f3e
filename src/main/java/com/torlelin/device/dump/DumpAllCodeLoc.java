/*
 * Singleton location whose key "DUMP_ALL" makes DumpOptionsBuilder.setCodeLocation request every
 * attribute instead of storing a cache location.
 */
package com.torlelin.device.dump;

import com.torlelin.utils.Lazy;

public class DumpAllCodeLoc implements CodeLocatable {
	public static final String dumpAllKey = "DUMP_ALL";

	private DumpAllCodeLoc() {} // singleton

	private static final Lazy<DumpAllCodeLoc> instance = Lazy.of(() -> new DumpAllCodeLoc());

	public static DumpAllCodeLoc getInstance() {
		return instance.get();
	}

	@Override
	public Object getCodeLocation() {
		return dumpAllKey;
	}
}
