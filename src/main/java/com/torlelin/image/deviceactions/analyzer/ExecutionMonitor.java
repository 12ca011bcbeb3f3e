/*
 * Receives a command once its execution attempts have ended.
 */
package com.torlelin.image.deviceactions.analyzer;

public interface ExecutionMonitor {
	void executionEnded(AnalyzerCommand command);
}
