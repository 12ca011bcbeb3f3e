/*
 * Describes one form field as fixed settings: type, name, id, label, hint, pattern, options,
 * sizes, and required and enabled flags. Static factories pick the type and default sizes for each
 * kind and reject null required arguments through requireValue; the private constructor only
 * stores what they pass. At run time the field forwards each operation, together with itself, to
 * its FormController. Two fields are equal when both id and type match, so fields work as map
 * keys, for example in the LinkedHashMap that FormView.update receives.
 */
package com.torlelin.lcmt.model;

import java.net.URI;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FormField implements FieldService, FieldOperationListener {

	/**
	 * Receives every operation this field reports; null for separators and labels.
	 */
	private final FormController controller;
	public final String fieldName;
	public final Object fieldId;
	public final FieldType type;
	public final boolean isRequired;
	/**
	 * Choices for selection fields; every other factory passes null.
	 */
	public final Vector<Suggestion> options;
	public final String pattern;
	public final double[] weights;
	public final String label;
	public final String hint;
	public final URI uri;
	public final FieldSize height;
	public final FieldSize width;
	public final boolean isEnabled;

	/**
	 * Returns its argument so it can be used inline in constructor calls; the message names the
	 * rejected argument.
	 */
	public static <T> T requireValue(String name, T value) {
		if (value == null) {
			throw new IllegalArgumentException("Null value is not supported for: " + name);
		}
		return value;
	}

	/**
	 * This method takes pattern before label, while newSizedTextField takes label first; the call
	 * reorders them. Null width and height fall back to that method's defaults.
	 */
	public static FormField newTextField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String pattern, String label, String hint, URI uri,
			boolean isEnabled) {
		return newSizedTextField(controller, fieldName, fieldId, isRequired, label, pattern, hint, uri, null, null,
				isEnabled);
	}

	/**
	 * A null width becomes MEDIUM and a null height becomes SMALL, so the requireValue checks on
	 * the sizes never fail here.
	 */
	public static FormField newSizedTextField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, String pattern, String hint, URI uri,
			FieldSize width, FieldSize height, boolean isEnabled) {
		if (width == null) {
			width = FieldSize.MEDIUM;
		}
		if (height == null) {
			height = FieldSize.SMALL;
		}
		return new FormField(controller, requireValue("fieldName", fieldName), requireValue("fieldID", fieldId),
				FieldType.STRING, isRequired, null, pattern, null, label, hint, uri,
				requireValue("fieldHeight", height), requireValue("fieldWidth", width), isEnabled);
	}

	/**
	 * Height is fixed at SMALL and width at MEDIUM.
	 */
	public static FormField newPasswordField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, String pattern, String hint, URI uri,
			boolean isEnabled) {
		return new FormField(controller, requireValue("fieldName", fieldName), requireValue("fieldID", fieldId),
				FieldType.PASSWORD, isRequired, null, pattern, null, label, hint, uri, FieldSize.SMALL,
				FieldSize.MEDIUM, isEnabled);
	}

	public static FormField newSizedPasswordField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, String pattern, String hint, URI uri,
			FieldSize width, boolean isEnabled) {
		return new FormField(controller, requireValue("fieldName", fieldName), requireValue("fieldID", fieldId),
				FieldType.PASSWORD, isRequired, null, pattern, null, label, hint, uri, FieldSize.SMALL, width,
				isEnabled);
	}

	/**
	 * Wide by default: LARGE width, SMALL height.
	 */
	public static FormField newTagsField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, String pattern, String hint, URI uri,
			boolean isEnabled) {
		FieldSize width = FieldSize.LARGE;
		FieldSize height = FieldSize.SMALL;
		return new FormField(controller, requireValue("fieldName", fieldName), requireValue("fieldID", fieldId),
				FieldType.TAGS, isRequired, null, pattern, null, label, hint, uri, height, width, isEnabled);
	}

	/**
	 * Takes no pattern or URI; the height is SMALL and the width is LARGE.
	 */
	public static FormField newAttachmentsField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, String hint, boolean isEnabled) {
		return new FormField(controller, requireValue("fieldName", fieldName), requireValue("fieldID", fieldId),
				FieldType.ATTACHMENTS, isRequired, null, null, null, label, hint, null, FieldSize.SMALL,
				FieldSize.LARGE, isEnabled);
	}

	/**
	 * fieldName is not checked and may be null, in which case toString returns null; the hint is
	 * an empty string.
	 */
	public static FormField newCheckbox(@Nonnull FormController controller, @Nonnull Object fieldId, String label,
			String fieldName, boolean isRequired, boolean isEnabled) {
		return new FormField(controller, fieldName, requireValue("fieldID", fieldId), FieldType.CHECKBOX, isRequired,
				null, null, null, label, "", null, FieldSize.SMALL, FieldSize.LARGE, isEnabled);
	}

	public static FormField newCheckboxWithHint(@Nonnull FormController controller, @Nonnull Object fieldId, String label,
			String fieldName, String hint, boolean isRequired, boolean isEnabled) {
		return new FormField(controller, fieldName, requireValue("fieldID", fieldId), FieldType.CHECKBOX, isRequired,
				null, null, null, label, hint, null, FieldSize.SMALL, FieldSize.LARGE, isEnabled);

	}

	/**
	 * Arguments are evaluated left to right, so requireValue rejects null options with
	 * IllegalArgumentException before options.size() runs. Height grows with the choice count: 6
	 * options give LARGE and 5 give SMALL. Width is always MEDIUM.
	 */
	public static FormField newSelectionField(@Nonnull FormController controller, @Nonnull String fieldName,
			@Nonnull Object fieldId, boolean isRequired, String label, boolean multiSelect,
			@Nonnull Vector<Suggestion> options, URI uri, boolean isEnabled) {
		return new FormField(requireValue("controller", controller), requireValue("fieldName", fieldName),
				requireValue("fieldID", fieldId), multiSelect ? FieldType.MULTI_SELECTION : FieldType.SINGLE_SELECTION,
				isRequired, requireValue("options", options), null, null, label, null, uri,
				options.size() > 5 ? FieldSize.LARGE : FieldSize.SMALL, FieldSize.MEDIUM, isEnabled);
	}

	/**
	 * Stores references as given, so the options vector and weights array are shared with the
	 * caller. Sizes arrive in the order height, then width.
	 */
	private FormField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId,
			@Nonnull FieldType type, boolean isRequired, @Nullable Vector<Suggestion> options,
			@Nullable String pattern, @Nullable double[] weights, @Nullable String label, @Nullable String hint,
			@Nullable URI uri, @Nonnull FieldSize height, @Nonnull FieldSize width, boolean isEnabled) {
		this.controller = controller;
		this.fieldName = fieldName;
		this.fieldId = fieldId;
		this.type = type;
		this.isRequired = isRequired;
		this.options = options;
		this.pattern = pattern;
		this.weights = weights;
		this.label = label;
		this.hint = hint;
		this.uri = uri;
		this.height = height;
		this.width = width;
		this.isEnabled = isEnabled;
	}

	/**
	 * Each separator gets a fresh Object as its id, so it never equals another field. It has no
	 * controller, so it cannot route operations.
	 */
	public static FormField newSeparator() {
		return new FormField(null, "", new Object(), FieldType.SEPERATOR, false, null, null, null, null, null, null,
				FieldSize.MEDIUM, FieldSize.MEDIUM, true);
	}

	/**
	 * Built the same way as a separator, but disabled and carrying the given label text.
	 */
	public static FormField newLabel(String label) {
		return new FormField(null, "", new Object(), FieldType.LABEL, false, null, null, null, label, "", null,
				FieldSize.MEDIUM, FieldSize.MEDIUM, false);
	}

	/**
	 * The result comes entirely from the controller, which also receives this field so it knows
	 * which field changed.
	 */
	@Override
	public FieldOperationResult operationPerformed(FieldOperation operation, FieldValue value, Object extra) {
		return controller.valueChanged(operation, this, value, extra);
	}

	@Override
	public String toString() {
		return fieldName;
	}

	/**
	 * getClass is compared rather than instanceof, so a subclass instance never equals a
	 * FormField. Name, label and the other settings are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FormField other = (FormField) o;
		return fieldId.equals(other.fieldId) && type == other.type;
	}

	@Override
	public int hashCode() {
		// Built from the same two members equals compares, so equal fields hash alike.
		return 31 * fieldId.hashCode() + type.hashCode();
	}

}
