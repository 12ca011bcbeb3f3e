/*
 * Model operations that callers use to read the project and product name, set the current scene
 * and zone, select elements, broadcast zone events and toggle cloud access.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;

public interface StudioModel {

	void setCloudServerAccess(boolean blocked);

	String getProductName();

	boolean isCloudServerAccessBlocked();

	ProjectSettings getProject();

	String getDocumentationUrl(String title, String space);

	Zone getCurrentZone();

	void setCurrentScene(Scene scene);

	void selectObjects(ImageElement... elements);

	void zoneChanged(Zone zone);

	void setCurrentZone(Zone zone);

	void zoneSaveAll();

}
