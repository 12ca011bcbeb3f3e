/*
 * Pairs a file on disk with a reference that can be cleared.
 */
package com.torlelin.imagecache;

import java.io.File;

public interface CachedFile {
	public abstract File getFile();
	public abstract void clear();
}
