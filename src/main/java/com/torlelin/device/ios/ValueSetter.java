/*
 * Functional shape for LogMessageBuilder's string-taking with-methods, used as method references.
 */
package com.torlelin.device.ios;

interface ValueSetter {
	com.torlelin.imagestudio.LogMessageBuilder set(final String str);
}
