package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.io.File;

/**
*  Saves an image in the background and then decrements the count of pending image writing tasks
*/
class ImageSaveTask implements Runnable {
	final File file;
	final BufferedImage image; 
	final Controller controller;

	ImageSaveTask(Controller txer, File file, BufferedImage image) {
		this.controller = txer;
		this.file = file;
		this.image = image;
	}

	/**
	 * Decrementing in finally keeps the pending count accurate even when the save throws.
	 */
	public void run() {
		try {
			controller.doSaveImage(file, image);
		} finally {
			Controller.imageWritingTasks.getAndDecrement();
		}
	}
}
