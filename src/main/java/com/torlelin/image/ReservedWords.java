/*
 * Lowercase words that AbstractNode.isValidName rejects in any letter case unless the name was
 * registered.
 */
package com.torlelin.image;

import java.util.ArrayList;

/**
 * Reserved words
 */
final class ReservedWords extends ArrayList<String>
{
	ReservedWords()
	{
		super();
		this.add("native");
		this.add("text");
		this.add("hybrid");
		this.add("web");
		this.add("runtime");
		this.add("search");
		this.add("task");
		this.add("chrome");
	}
}
