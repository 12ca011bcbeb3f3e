/*
 * Contract for a source that supplies a SceneInfo on demand.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.model.SceneInfo;

public interface SceneInjector {

	SceneInfo injectScene();

}
