/*
 * Phantom reference to a CachedImage that carries its file, so after the image is collected and
 * this reference is queued, cleanup knows which file to delete.
 */
package com.torlelin.imagecache;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public class PhantomFileRef extends PhantomReference<CachedImage> implements
		CachedFile {
 
	private File file;
	
	@Override
	public File getFile() {
		return file;
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	public PhantomFileRef(CachedImage referent,
			ReferenceQueue<CachedImage> q, File file) {
		super(referent, q);
		this.file = file;
	}
 
}
