/*
 * Pairs each mocked authentication outcome with the integer code it is sent as: non-negative for
 * MockFullGUI, Success and StopMock, and negative for each error kind.
 */
package com.torlelin.mock.auth;

public enum MockAuthenticationResponse {
	MockFullGUI(2),
	Success(1),
	StopMock(0),
	AuthenticationFailedError(-1),
	UserCancelError(-2),
	UserFallbackError(-3),
	SystemCancelError(-4),
	PasscodeNotSetError(-5),
	TouchIDNotAvailableError(-6),
	TouchIDNotEnrolledError(-7),
	TouchIDLockoutError(-8),
	AppCancelError(-9),
	InvalidContextError(-10);

	public final int iOSLocalAuthenticationCode;

	MockAuthenticationResponse(int iOSLocalAuthenticationCode) {
		this.iOSLocalAuthenticationCode = iOSLocalAuthenticationCode;
	}
}
