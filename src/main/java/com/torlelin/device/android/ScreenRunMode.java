/*
 * Five run modes for the screen stream; no behavior is attached here.
 */
package com.torlelin.device.android;

public enum ScreenRunMode
{
	RUN,
	PAUSE,
	ONCE,
	RATE_500,
	RATE_3000;
}
