/*
 * Result of one template match: a found flag, the matched template and its location.
 */
package com.torlelin.image;

import java.awt.Point;

public class SearchResult {
	public boolean found = false;
	public TemplateImageApi template;
	public static final SearchResult NOT_FOUND = new SearchResult(); 
	public Point location = null;
}
