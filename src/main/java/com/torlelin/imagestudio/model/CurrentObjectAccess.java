package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageElement;

/**
 * Interface to allow access to the current object  
 */
public interface CurrentObjectAccess {
	
	/**
	 * 
	 * @return current object
	 */
	public ImageElement getCurrentObj();
	/**
	 * Replace current object with obj 
	 * @param obj
	 */
	public void replaceCurrentObj(ImageElement obj);
}
