/*
 * Package-private holder pairing a distance with an offset, both ints, with no behaviour.
 */
package com.torlelin.image.ocr;

class SpacingInfo {

	int distance;
	int offset;
}
