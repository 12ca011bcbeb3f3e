package com.torlelin.image;

import com.torlelin.device.dump.UiNode;

/**
 * The position of an element found on the screen, with the dump node it was found by, if any.
 */
public interface ElementPosition extends ObjectReference {

	UiNode getSearchElement();
}
