package com.torlelin.image.agent;

import com.torlelin.device.dump.UiNode;

/**
 * An element that was found through a node of a UI dump, and gives that node back.
 */
public interface SearchableElement {

	UiNode getSearchElement();
}
