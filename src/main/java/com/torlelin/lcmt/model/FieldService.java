package com.torlelin.lcmt.model;

/**
 * A form field as its editor sees it: the editor reports each operation to it.
 */
public interface FieldService extends FieldOperationListener {
}
