package com.torlelin.lcmt.model;

/**
 * What was done to a form field: a value set, an item added or removed, or a completion asked for.
 */
public enum FieldOperation {
	SET, ADD, REMOVE, COMPLETE
}
