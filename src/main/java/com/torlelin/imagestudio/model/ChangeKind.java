/*
 * Two kinds of change an element can undergo: saving or deleting.
 */
package com.torlelin.imagestudio.model;

public enum ChangeKind {
	Save,
	Delete,
}
