package com.torlelin.lcmt.ui.dialogs;

import com.torlelin.lcmt.model.FormOperation;

import java.awt.Dimension;

/**
 * What a form view shows around the fields: title, size, buttons and help link.
 */
public interface FormSpec {
	String getFormTitle();

	FormOperation[] getFormOperations();

	default Dimension getFormSize() {
		return null;
	}

	default String getHelpLinkText() {
		return null;
	}

	default String getHelpLinkURL() {
		return null;
	}
}
