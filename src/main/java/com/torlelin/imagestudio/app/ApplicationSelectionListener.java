package com.torlelin.imagestudio.app;

/**
 * Told when the user selects an application.
 */
public interface ApplicationSelectionListener {
	void applicationSelected(AppItem selectedApp);
}
