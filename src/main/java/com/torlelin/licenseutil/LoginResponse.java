/*
 * Holds the three texts parseLoginResponse reads from the login reply; any of them is null when
 * its element is missing.
 */
package com.torlelin.licenseutil;

class LoginResponse {

	String sessionId;
	String regRequired;
	String redirectToUserReg;

	public LoginResponse(String sessionId, String regRequired, String redirectToUserReg) {
		this.sessionId = sessionId;
		this.regRequired = regRequired;
		this.redirectToUserReg = redirectToUserReg;
	}
}
