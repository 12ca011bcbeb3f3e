package com.torlelin.lcmt.forms.model;

import com.torlelin.lcmt.model.FormController;

/**
 * A form controller that also handles the form's buttons (FormOperation).
 */
public interface FormListener extends FormController {
	void operationPerformed(String operation, Object source);
}
