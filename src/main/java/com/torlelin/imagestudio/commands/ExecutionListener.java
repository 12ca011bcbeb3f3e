/*
 * Callbacks around running indexed steps: start, before and after each step with a result map,
 * stop, pause, resume and end.
 */
package com.torlelin.imagestudio.commands;

import java.util.Map;

public interface ExecutionListener {
	boolean executionAboutToStart();
	void aboutToExecuteStep(int index);
	void stepExecuted(int index, Map<String, Object> result);
	void stop();
	void pause();
	void continuePause();
	void executionEnded();
}
