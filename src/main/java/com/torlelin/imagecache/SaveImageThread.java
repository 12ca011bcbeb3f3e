/*
 * Saves the owner's image through its source and marks the file for deletion at exit. It then
 * registers a PhantomFileRef with the shared queue and savedRefs, and drops the in-memory image.
 */
package com.torlelin.imagecache;

class SaveImageThread extends Thread {
    SaveImageThread(CachedImage owner, String name) {
        super(name);
        this.owner = owner;
    }

    final CachedImage owner;

    @Override
    public void run() {
        if ( owner.source != null && owner.source.readImage() != null) {
            owner.source.saveToFile();
            owner.source.getFile().deleteOnExit();
            owner.savedRef = new PhantomFileRef(owner, CachedImage.referenceQueue, owner.source.getFile());
            owner.image = null;
            CachedImage.savedRefs.add(owner.savedRef);
        }
    }
}
