package com.torlelin.lcmt.model;

import com.torlelin.lcmt.forms.model.FormListener;

/**
 * A button of a form: pressing it calls the owner's operationPerformed with the id.
 */
public class FormOperation {
	public final FormListener owner;
	public final String id;
	public final String title;

	public FormOperation(FormListener owner, String id, String title) {
		this.owner = owner;
		this.id = id;
		this.title = title;
	}

	/** Runs the operation; source is the component that started it. */
	public void perform(Object source) {
		owner.operationPerformed(id, source);
	}
}
