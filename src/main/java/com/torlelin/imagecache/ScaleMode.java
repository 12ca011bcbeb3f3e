package com.torlelin.imagecache;

/**
 * How createThumbnail fits the crop to the thumbnail size.
 */
public enum ScaleMode {
	STRETCH,SHRINK, STRETCH_OR_CROP, STRETCH_OR_SHRINK
}
