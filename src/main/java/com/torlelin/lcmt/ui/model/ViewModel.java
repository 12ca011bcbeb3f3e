package com.torlelin.lcmt.ui.model;

import com.torlelin.lcmt.model.FormOperation;

/**
 * What a view shows besides its fields: the buttons.
 */
public interface ViewModel {
	FormOperation[] getFormOperations();
}
