package com.torlelin.lcmt.model;

/**
 * The kinds of form fields; FieldValue.valueFor tells which part of a value each kind reads.
 */
public enum FieldType {
	STRING, PASSWORD, NUMBER, CHECKBOX, SINGLE_SELECTION, MULTI_SELECTION, ATTACHMENTS, TAGS, SEPERATOR, LABEL
}
