/*
 * Swing action that disposes the no-connection dialog it was built with; that dialog wires it to
 * its retry button.
 */
package com.torlelin.License;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
class DisposeAction extends AbstractAction {
		final NoConnectionDialog dialog;
		DisposeAction(NoConnectionDialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			dialog.dispose();
		}
	}
