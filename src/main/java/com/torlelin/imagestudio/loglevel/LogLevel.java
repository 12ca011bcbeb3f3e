/*
 * Four log level names, with ordinals in declaration order and Debug first.
 */
package com.torlelin.imagestudio.loglevel;

public enum LogLevel
{
	Debug,
	Error,
	Info,
	Default;
}
