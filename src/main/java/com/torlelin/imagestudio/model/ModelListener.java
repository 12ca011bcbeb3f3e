/*
 * Callbacks a model sends when the project, scene, zone, selection or test changes; closeProject
 * can refuse a close by returning false.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;
import com.torlelin.utils.ProgressListener;

public interface ModelListener {
	void projectChange(ProjectSettings project, ProgressListener cb);
	void currentZoneChanged(Zone zone);
	void sceneChanged(SceneInfo scene);
	boolean closeProject(boolean shutdown);
	void testChanged(String fileName);
	void objectSelectionChanged(ImageElement[] elements);
	void zoneSaveAll();
	void zoneChanged(Zone zone);
}
