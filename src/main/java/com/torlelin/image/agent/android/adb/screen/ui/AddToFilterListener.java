/*
 * Builds an XPath predicate from the selected property rows, copies it to the system clipboard and
 * puts it in the dialog's filter field, appending it to any filter text already there.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.HybridWebElement;
import com.torlelin.imagestudio.model.XPathUtils;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddToFilterListener implements ActionListener {

	final PropertiesDialog dialog;

	AddToFilterListener(PropertiesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Add to Filter", this);
		int[] idxList = dialog.table.getSelectedRows();
		// Either check stops the handler when no row is selected.
		if (idxList == null || idxList.length == 0) {
			return;
		}
		if (dialog.table.getSelectedRow() < 0) {
			return;
		}

		StringBuilder buffer = new StringBuilder();
		buffer.append(PropertiesDialog.XPATH_PREFIX).append("//*[");
		for (int i = 0; i < idxList.length; ++i) {
			if (i != 0) {
				buffer.append(" and ");
			}
			String value = XPathUtils.generateConcatForXPath(HybridWebElement
					.removeIframe(dialog.table
							.getValueAt(-(idxList[i] + 2), 1).toString()));
			// The value from generateConcatForXPath is appended as is, with no quotes added here.
			buffer.append("@").append(dialog.table.getValueAt(idxList[i], 0)).append("=").append(value);
		}
		buffer.append("]");
		String uid = buffer.toString();
		StringSelection selection = new StringSelection(uid);
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(selection, selection);

		String oldFilter = dialog.filterField.getText();
		String uidNoPrefix = uid;
		// When the field already holds text, a leading "xpath" plus EQL prefix is dropped so it is
		// not repeated mid-filter. An empty field gets the full string.
		if (oldFilter != null && oldFilter.length() > 0) {
			if (uidNoPrefix.startsWith("xpath" + PropertiesDialog.EQL)) {
				uidNoPrefix = uidNoPrefix.substring(("xpath" + PropertiesDialog.EQL)
						.length());
			}

			dialog.filterField.setText(oldFilter + uidNoPrefix);
		} else {
			dialog.filterField.setText(uid);
		}
	}
	
}
