package com.torlelin.imagestudio.app;

/**
 * How an application was imported or installed: with instrumentation or as a debug build; LAUNCH
 * when it was started.
 */
public enum EventData {
	INSTRUMENTED, DEBUG, LAUNCH
}
