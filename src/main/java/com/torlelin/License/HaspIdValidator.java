package com.torlelin.License;

import Aladdin.Hasp;

/**
 * Checks that the logged-in licence key can be identified before its licence is used.
 */
public class HaspIdValidator {

	private static final String KEY_ID_FORMAT = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
			+ "<haspformat root=\"haspscope\"><hasp><attribute name=\"id\" /></hasp></haspformat>";

	/**
	 * Returns null when the key's id can be read, else the reason the licence may not be used.
	 */
	public static String getRestrictionMessage(Hasp hasp) {
		if (hasp == null) {
			return "No license key session is open.";
		}
		String info = hasp.getSessionInfo(KEY_ID_FORMAT);
		int error = hasp.getLastError();
		if (error != 0 || info == null || !info.contains("id=")) {
			return "Could not identify the license key. " + HaspErrorMessages.getErrorMessage(error);
		}
		return null;
	}
}
