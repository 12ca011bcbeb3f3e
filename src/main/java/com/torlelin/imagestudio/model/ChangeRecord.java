/*
 * Pairs an image element with the change kind applied to it; both fields are public and mutable.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;

class ChangeRecord {
	public ImageElement element;
	public ChangeKind action;

	public ChangeRecord(ImageElement element,
			com.torlelin.imagestudio.model.ChangeKind action) {
		this.element = element;
		this.action = action;
	}
}
