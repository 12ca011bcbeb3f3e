/*
 * Holds one form field's value in whichever slot its kind uses: a set of files, a set of selected
 * keys, a string or a Boolean. Each static factory fills at most one slot and leaves the others
 * null or empty, so the two sets are never null. valueFor then reads the slot that matches a
 * FieldType, and NUMBER, PASSWORD, STRING and TAGS all share the string slot.
 */
package com.torlelin.lcmt.model;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FieldValue {
	public final Set<File> files;
	public final Set<Object> selectedKeys;
	public final String string;
	public final Boolean checked;

	/**
	 * Files are copied into a new HashSet, so repeated File entries collapse to one. Keys are
	 * wrapped read-only without copying, which is why every factory hands over a set it has just
	 * built. Either set becomes an immutable empty set when null.
	 */
	private FieldValue(File[] files, Set<Object> keys, String string, Boolean checked) {
		// Null stays null; any other value is boxed again.
		this.checked = checked == null ? checked : new Boolean(checked);
		if (files != null) {
			this.files = Collections.unmodifiableSet(new HashSet<File>(Arrays.asList(files)));
		} else {
			this.files = Collections.emptySet();
		}
		if (keys != null) {
			this.selectedKeys = Collections.unmodifiableSet(keys);
		} else {
			this.selectedKeys = Collections.emptySet();
		}
		this.string = string;
	}

	public static FieldValue empty() {
		return new FieldValue(null, null, null, null);
	}

	/**
	 * of(null) yields a one-element set holding null. valueFor then gives null for
	 * SINGLE_SELECTION, but a non-empty set for MULTI_SELECTION.
	 */
	public static FieldValue of(Object value) {
		Set<Object> set = new HashSet<Object>();
		set.add(value);
		return new FieldValue(null, set, null, null);
	}

	public static FieldValue ofAll(Object... values) {
		HashSet<Object> set = new HashSet<Object>();
		Collections.addAll(set, values);
		return new FieldValue(null, set, null, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static FieldValue ofCollection(Collection values) {
		// The elements are copied, so later changes to the caller's collection don't reach this
		// value.
		HashSet<Object> set = new HashSet<Object>(values);
		return new FieldValue(null, set, null, null);
	}

	public static FieldValue ofString(String string) {
		return new FieldValue(null, null, string, null);
	}

	public static FieldValue ofFiles(File... files) {
		return new FieldValue(files, null, null, null);
	}

	public static FieldValue ofFileCollection(Collection<File> files) {
		return new FieldValue(files.toArray(new File[0]), null, null, null);
	}

	public Object valueFor(FieldType type) {
		switch (type) {
		case CHECKBOX:
			return this.checked;
		case NUMBER:
		case PASSWORD:
			return this.string;
		case SINGLE_SELECTION:
			// HashSet has no order, so with several keys the one returned is unspecified; with
			// none it is null.
			return selectedKeys.isEmpty() ? null : selectedKeys.iterator().next();
		case MULTI_SELECTION:
			return this.selectedKeys;
		case ATTACHMENTS:
			return this.files;
		case STRING:
		case TAGS:
			return this.string;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return "string = " + string + ", files = " + files + ", keys = " + selectedKeys + ", bool = " + checked;
	}

	public static FieldValue ofBoolean(boolean b) {
		return new FieldValue(null, null, null, b);
	}
}
