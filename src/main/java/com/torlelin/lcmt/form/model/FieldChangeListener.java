package com.torlelin.lcmt.form.model;

import com.torlelin.lcmt.forms.model.FormListener;

/**
 * A form listener as the capability forms name it: told of field changes and button presses.
 */
public interface FieldChangeListener extends FormListener {
}
