/*
 * Saves the owner's image through its source and marks the file for deletion at exit, then keeps
 * the image only behind a SoftFileRef before clearing the strong field.
 */
package com.torlelin.imagecache;

class SaveSoftImageThread extends Thread {
	SaveSoftImageThread(SoftCachedImage owner, String name) {
		super(name);
		this.owner = owner;
	}

	final SoftCachedImage owner;

	@Override
	public void run() {
		if ( owner.source != null && owner.source.readImage() != null) {
			owner.source.saveToFile();
			owner.source.getFile().deleteOnExit();
			owner.savedRef	= new SoftFileRef(owner.image, owner.source.getFile());
			owner.image = null;			
		}
	}
}
