/*
 * Contract for tools that can fetch entities and attach files to them.
 */
package com.torlelin.lcmt.testtool;

import com.torlelin.lcmt.qcrest.Entity;

import java.io.File;

public interface AttachableTool extends EntityFetcher {
	void attach(Entity entity, File file);
}
