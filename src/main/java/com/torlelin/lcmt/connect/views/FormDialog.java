/*
 * Shows a form spec as a modal dialog with a tabbed center area and, when the spec has operations,
 * a button row with one button per operation. view builds the dialog, adds the optional close
 * listener, centers it on the application frame and shows it. terminate disposes the dialog that
 * view built. addTab fills the tab container created in createDialog, so it needs view to have run
 * first. It remembers the tab whose tool type matches this dialog's and reselects it after every
 * add. update and setProcessing do nothing here.
 */
package com.torlelin.lcmt.connect.views;

import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;
import com.torlelin.lcmt.ui.dialogs.LoginRequest;

import imagestudio.app.controller.ApplicationController;
import imagestudio.app.form.components.ButtonPanelDialog;
import imagestudio.app.ui.swing.widgets.common.tabs.TabbedContainer;
import imagestudio.app.ui.swing.widgets.common.tabs.support.header.view.item.TabHandle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class FormDialog extends LoginRequest {
	/**
	 * Assigned only in view, so terminate and addTab need view to have been called first.
	 */
	private JDialog dialog;
	private TabbedContainer tabs;
	private final ToolType toolType;
	/**
	 * Stays null until a tab is added for this dialog's own tool type.
	 */
	private TabHandle selectedTab;
	private final WindowListener closeListener;

	public FormDialog(ToolType toolType, WindowAdapter closeListener) {
		this.toolType = toolType;
		this.closeListener = closeListener;
	}

	private ButtonPanelDialog createDialog(
			FormSpec spec) {
		ButtonPanelDialog dlg =
				new ButtonPanelDialog(
						ApplicationController.getInstance().getFrame(),
						true);
		dlg.setTitle(spec.getFormTitle());
		dlg.getContentPane().setLayout(new BorderLayout());
		tabs = new TabbedContainer();
		dlg.add(tabs, BorderLayout.CENTER);
		JPanel buttons = dlg.createButtonPanel();
		// Only tracks whether the spec has any operations; it is never used to enable or disable
		// the buttons.
		boolean buttonsEnabled = false;
		for(final FormOperation operation: spec.getFormOperations()){
			JButton button = new JButton(operation.title);
			button.addActionListener(new DialogOperationListener(this, operation));
			buttons.add(button);
			buttonsEnabled = true;
		}
		// With zero operations the button panel is never added, so the dialog has no south area at
		// all.
		if(buttonsEnabled) {
			dlg.add(buttons, BorderLayout.SOUTH);
		}
		// The preferred size is set before pack so that pack lays the dialog out at the size the
		// spec asks for.
		dlg.setPreferredSize(spec.getFormSize());
		dlg.pack();
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.getContentPane().setBackground(Color.WHITE);
		return dlg;
	}

	@Override
	public void update(LinkedHashMap<FormField, FieldValue> fieldsMap) {
	}

	@Override
	public void view(Object request) {
		FormSpec spec = (FormSpec) request;
		// The dialog is modal, so setVisible(true) blocks until it is closed or disposed; tabs are
		// added by tasks queued behind this one, which run while the dialog is shown.
		dialog = createDialog(spec);
		if(closeListener != null) {
			dialog.addWindowListener(closeListener);
		}
		dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
		dialog.setVisible(true);
	}

	@Override
	public void setProcessing(String text, int state) {
	}

	@Override
	public void terminate() {
		// Throws NullPointerException if view was never called, since the dialog is only created
		// there.
		dialog.dispose();
	}

	public void addTab(
			ToolType t,
			String tooltip,
			JComponent item,
			boolean enabled) {
		TabHandle newTab = tabs.addTab(tooltip, null, item, null, false, enabled);
		// Once the tab for this dialog's tool type exists, each later addTab reselects it, so tabs
		// added afterwards don't take the selection. Before that tab arrives, the container keeps
		// its own selection.
		if(toolType == t) {
			selectedTab = newTab;
		}
		if(selectedTab != null) {
			tabs.selectTab(selectedTab.getTabId());
		}
	}
}
