package com.torlelin.capture.method;

/**
 * Identifies which capture path produced a frame; every CaptureFrame carries one.
 */
public enum CaptureMethod {
	UIAUTOMATOR,
	MINICAP,
	VALERIA,
	PALTIELX
}
