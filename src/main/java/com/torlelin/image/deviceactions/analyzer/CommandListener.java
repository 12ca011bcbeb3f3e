/*
 * Receives commands when their execution starts and when copyForDevice creates them.
 */
package com.torlelin.image.deviceactions.analyzer;

public interface CommandListener {
	void executionStarted(AnalyzerCommand command);
	void commandCreated(AnalyzerCommand command);
}
