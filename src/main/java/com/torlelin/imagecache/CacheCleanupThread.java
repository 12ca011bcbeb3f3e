/*
 * Loops forever: it takes each CachedFile queued on CachedImage's reference queue, deletes its
 * file, clears it and drops it from savedRefs, logging any error.
 */
package com.torlelin.imagecache;

final class CacheCleanupThread extends Thread {
	CacheCleanupThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		while (true) {
			try {
				CachedFile f = (CachedFile) CachedImage.referenceQueue.remove();
				 CachedImage.deleteCachedFile(f);
				f.clear();
				CachedImage.savedRefs.remove(f);
			} catch(Throwable t) {
 				CachedImage._log.error(t);
			}
		}
	}
}
