/*
 * Fixed set of location tags that serve as cache keys for dump requests. Each constant is its own
 * key, and minor() derives a sub-key written as "NAME.index". findByName turns both forms back
 * into locations when stored cache state is loaded, and it logs a warning and gives null for a
 * name that matches no constant.
 */
package com.torlelin.device.dump;

import com.torlelin.logging.AbstractLambdaLogger;
import com.torlelin.utils.DontObfuscate;

/** Just declares a list of distinct identifers which will be used to tag dump requests for the purpose of caching. */
@DontObfuscate
public enum CodeLoc implements CodeLocatable {
	CL0001,CL0002,CL0003,CL0004,CL0005,CL0006,CL0007,CL0008,CL0009,CL0010,
	CL0011,CL0012,CL0013,CL0014,CL0015,CL0016,CL0017,CL0018,CL0019,CL0020,
	CL0021,CL0022,CL0023,CL0024,CL0025,CL0026,CL0027,CL0028,CL0029,CL0030,
	CL0031,CL0032,CL0033,CL0034,CL0035,CL0036,CL0037,CL0038,CL0039,CL0040,
	CL0041,CL0042,CL0043,CL0044,CL0045,CL0046,CL0047,CL0048,CL0049,CL0050,
	CL0051,CL0052,CL0053,CL0054,CL0055,CL0056,CL0057,CL0058,CL0059,CL0060,
	CL0061,CL0062,CL0063,CL0064,CL0065,CL0066,CL0067,CL0068,CL0069,CL0070,
	CL0071,CL0072,CL0073,CL0074,CL0075,CL0076,CL0077,CL0078,CL0079,CL0080,
	CL0081,CL0082,CL0083,CL0084,CL0085,CL0086,CL0087,CL0088,CL0089,CL0090,
	CL0091,CL0092,CL0093,CL0094,CL0095,CL0096,CL0097,CL0098,CL0099,CL0100,
	CL0101,CL0102,CL0103,CL0104,CL0105,CL0106,CL0107,CL0108,CL0109,CL0110,
	CL0111,CL0112,CL0113,CL0114,CL0115,CL0116,CL0117,CL0118,CL0119,CL0120,
	CL0121,CL0122,CL0123,CL0124,CL0125,CL0126,CL0127,CL0128,CL0129,CL0130,
	CL0131,CL0132,CL0133,CL0134,CL0135,CL0136,CL0137,CL0138,CL0139,CL0140;

	@Override
	public Object getCodeLocation() {
		// The constant itself is the key. When serialized, toString turns it into its name, for
		// example "CL0005".
		return this;
	}

	/** Derives a code location that has the same location identifier as the current location, but a different minor index. */
	public CodeLocatable minor(int i) {
		// The derived key is the string "NAME.i": CL0012.minor(2) gives "CL0012.2". Two separately
		// created minors with the same index therefore share one cache entry.
		return new CodeLocMinor(this, i);
	}

	static CodeLocatable findByName(String name) {
		int dotIndex = name.indexOf('.');
		if (dotIndex < 0)
			return findCodeLocByName(name);
		// Example: "CL0007.3" yields minor 3 and base "CL0007". A suffix that is not a number
		// throws NumberFormatException out of this method.
		Integer minorIndex = Integer.parseInt(name.substring(dotIndex + 1));
		CodeLoc codeLocation = findCodeLocByName(name.substring(0, dotIndex));
		return codeLocation == null ? null : codeLocation.minor(minorIndex);
	}

	private static CodeLoc findCodeLocByName(String name) {
		try {
			// valueOf throws for an unknown name. That case becomes null, so the caller can fall
			// back to the raw string key.
			return CodeLoc.valueOf(name);
		} catch (Exception ex) {
			AbstractLambdaLogger.getLogger(CodeLoc.class).warnLazy(() -> "Failed to match a CodeLoc element for '" + name + '\'');
			return null;
		}
	}
}
