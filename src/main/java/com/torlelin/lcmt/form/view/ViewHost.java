/*
 * Supplies the Swing container that form views add themselves to, along with the layout constraint
 * they use.
 */
package com.torlelin.lcmt.form.view;

import com.torlelin.lcmt.ui.model.ViewModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public abstract class ViewHost implements ViewModel {
	abstract public JComponent getContainer();
	
	/**
	 * Only FormOperationsPanel reads this; FieldsPanel always adds itself at CENTER.
	 */
	public Object getLayoutConstraint() {
		return BorderLayout.CENTER;
	}
}
