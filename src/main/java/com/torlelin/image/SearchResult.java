package com.torlelin.image;

import java.awt.Point;

public class SearchResult {
	public boolean found = false;
	public TemplateImageApi template;
	/**
	 * One shared static instance; callers that change it affect each other.
	 */
	public static SearchResult instance = new SearchResult(); 
	public Point location = null;
}
