package com.torlelin.image.agent.iphone;

/**
 * The device refused to open an application because of its code signature.
 */
public class CodeSignatureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CodeSignatureException(String bundleId) {
		super("The application " + bundleId + " could not be opened because of its code signature");
	}
}
