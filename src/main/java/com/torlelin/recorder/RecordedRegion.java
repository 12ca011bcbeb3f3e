/*
 * Plain holder for a screen rectangle with flagged and marked states, optional text and label, and
 * an x offset.
 */
package com.torlelin.recorder;

import java.awt.Rectangle;

class RecordedRegion 
{
	public Rectangle rec = null;
	public boolean flagged = false;
	public boolean marked = false;
	public String text = null;
	public int xOffset = 0;
	public String label = null;
	
	public RecordedRegion(Rectangle rec,boolean flagged)
	{
		this.rec = rec;
		this.flagged = flagged;
	}
}
