package com.torlelin.lcmt.model;

/**
 * Width or height of a form field, from the smallest; the order is compared.
 */
public enum FieldSize {
	SMALL, MEDIUM, LARGE, EXTRA_LARGE
}
