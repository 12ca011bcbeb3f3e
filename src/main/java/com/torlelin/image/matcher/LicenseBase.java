package com.torlelin.image.matcher;

/**
 * The sampling regions of SimilarityMatcher: the high-priority block around the center, the center
 * region, and the other points.
 */
enum LicenseBase {
	_9,
	CENTER,
	OTHERS
}
