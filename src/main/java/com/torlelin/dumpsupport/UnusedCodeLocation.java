/*
 * Single shared CodeLocatable whose getCodeLocation always throws InternalException.
 */
package com.torlelin.dumpsupport;

import com.torlelin.device.dump.CodeLocatable;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Lazy;

public class UnusedCodeLocation implements CodeLocatable {
	/**
	 * Built on the first getInstance call through Lazy, then reused.
	 */
	private static final Lazy<UnusedCodeLocation> INSTANCE = Lazy.of(() -> new UnusedCodeLocation());

	private UnusedCodeLocation() {
	}

	public static UnusedCodeLocation getInstance() {
		return INSTANCE.get();
	}

	@Override
	public Object getCodeLocation() {
		// Fails on every call, so this object only works where a code location is never read.
		throw new InternalException(null, "You may not call UnusedCodeLoc's getCodeLocation()! "
				+ "You should use a real code location", InternalException.INTERNAL_ERROR);
	}

}
