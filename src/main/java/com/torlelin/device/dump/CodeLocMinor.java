package com.torlelin.device.dump;

/** {@link CodeLoc} derivative with an auxiliary minor index. */
class CodeLocMinor implements CodeLocatable {
	final CodeLoc codeLoc;
	private final int minorIndex;

	CodeLocMinor(CodeLoc codeLoc, int minorIndex) {
		this.codeLoc = codeLoc;
		this.minorIndex = minorIndex;
	}

	@Override
	public Object getCodeLocation() {
		// Produces "CL0007.3" style keys that CodeLoc.findByName parses back.
		return codeLoc.name() + '.' + minorIndex;
	}
}
