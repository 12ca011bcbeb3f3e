/*
 * Base for threads that search one image for an element. It holds the shared inputs of a search
 * and the SearchOutcome that results are written into, and subclasses supply isFound.
 */
package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.torlelin.image.agent.ElementWaiter;
import com.torlelin.imagestudio.model.ProjectSettings;

public abstract class SearchThread extends Thread {
	protected ImageElement element;
	protected BufferedImage image;
	protected Rectangle rec;
	protected int index;
	protected SearchOutcome outcome;
	protected boolean exact=false;
	protected DeviceControl control;
	protected SearchListener listener;
	protected boolean countOnly = false;
	protected Rectangle searchRegion;
	protected ProjectSettings project = null;
	protected ElementWaiter waiter;
	
	public abstract boolean isFound();
	
	/**
	 * The listener is not a constructor argument, so it stays null until this is called.
	 */
	public void setListener(SearchListener listener)
	{
		this.listener = listener;
	}

	public SearchThread(DeviceControl control, ImageElement element, BufferedImage image, Rectangle rec, int index, boolean exact, SearchOutcome outcome, boolean countOnly, Rectangle searchRegion, ProjectSettings project, ElementWaiter waiter) {
		super();
		this.control=control;
		this.element = element;
		this.image = image;
		this.rec = rec;
		this.index= index;
		this.outcome = outcome;
		this.exact = exact;
		// A null rectangle defaults to the whole image, so the image must then be non-null.
		if (this.rec==null)
		{
			this.rec = new Rectangle(image.getWidth(), image.getHeight());
		}
		this.countOnly = countOnly;
		this.searchRegion = searchRegion;
		this.project = project;
		this.waiter = waiter;
	}
	
	
	
}
