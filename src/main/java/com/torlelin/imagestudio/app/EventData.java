package com.torlelin.imagestudio.app;

/**
 * How an application was imported or installed: with instrumentation or as a debug build.
 */
public enum EventData {
	INSTRUMENTED, DEBUG
}
