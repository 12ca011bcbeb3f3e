/*
 * Soft reference to an image plus its saved file, so the collector may drop the pixels under
 * memory pressure while the file path remains for rereading.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;

public class SoftFileRef extends SoftReference<BufferedImage> implements
		CachedFile  {
 
	private File file;
	
	@Override
	public File getFile() {
		return file;
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	public SoftFileRef(BufferedImage referent,
			File file) {
		super(referent);
		this.file = new File(file.getPath());
	}
}
