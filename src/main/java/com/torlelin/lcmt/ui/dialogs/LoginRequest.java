package com.torlelin.lcmt.ui.dialogs;

import com.torlelin.lcmt.view.FormView;

/**
 * A form view that can be closed by its controller.
 */
public abstract class LoginRequest implements FormView {
	public abstract void terminate();
}
